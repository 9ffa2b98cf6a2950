/*
 * Runs one manual start-up of the app under Robolectric and prints the first screen reached after
 * LaunchActivity. The remote config file is written and its system property set before any
 * activity is built, so the verify URL is read from it. The intent that LaunchActivity starts
 * names the class to build next. A recursive walk then prints every visible TextView with its
 * hint.
 */
package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.activities.LaunchActivity;

import java.io.File;
import java.io.FileWriter;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the licence-server stand-in on a loopback port, the remote
 * config file pointing s4_verifyUrl at it, then LaunchActivity; prints the screen it reaches.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Built with port 0; its url() supplies the address written into the config.
        LicenceServer licenceServer = new LicenceServer(0);
        File config = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(Configuration.VERIFY_URL + "=" + licenceServer.url() + "\n");
        }
        // Remote config reads its values from the file named by this property, the same mechanism
        // TestHost.publish uses.
        System.setProperty("remoteconfig.file", config.getPath());

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity's started intent decides which screen comes next, and that class is built
        // by name.
        Intent next = shadowOf(launch).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Reached " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        licenceServer.stop();
    }

    private static void print(View view) {
        // Buttons and other TextView subclasses print too, and because isShown checks every
        // ancestor, text inside a hidden group is skipped.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

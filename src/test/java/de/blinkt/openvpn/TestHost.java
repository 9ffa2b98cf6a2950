/*
 * Shared helpers for the Robolectric tests. They give access to the application context, publish
 * remote config through a temporary properties file, write an authenticated state into the AUTH
 * preferences, register the service binders, and poll the main looper. Tests call publish and
 * bindServices before building activities, so the activities find the values and binders already
 * in place.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mitavio.helper.InternetConnectivity;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in tests: published remote config, bound services, waiting for the app.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Publishes these remote config values ("key=value") and activates them.
     */
    public static void publish(String... values) throws IOException {
        // Each call writes a fresh file holding only these values, and the system property then
        // points remote config at it.
        File file = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            for (String value : values) writer.write(value + "\n");
        }
        System.setProperty("remoteconfig.file", file.getPath());
        // A fetch with zero cache expiry followed by activation makes the values visible at once
        // to anything calling getRemoteConfig.
        Configuration.getRemoteConfig().fetch(0);
        Configuration.getRemoteConfig().activateFetched();
    }

    public static void authenticate(long validityMillis) {
        // These are the keys MainActivity.authenticated reads: end_time is now plus
        // validityMillis, and commit writes synchronously so the next read sees it.
        app().getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putBoolean("is_authenticated", true)
                .putLong("end_time", System.currentTimeMillis() + validityMillis).commit();
    }

    /**
     * Registers the services' binders for bindService, as Android would bind them; returns the VPN
     * service.
     */
    public static ServiceController<OpenVPNService> bindServices() {
        // The VPN service is created but never started; tests call onStartCommand on it
        // themselves.
        ServiceController<OpenVPNService> vpn = Robolectric.buildService(OpenVPNService.class).create();
        Intent vpnIntent = new Intent(app(), OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(vpnIntent,
                new ComponentName(app(), OpenVPNService.class), vpn.get().onBind(vpnIntent));
        // The connectivity checker's binder comes from its own separately built
        // InternetConnectivity instance.
        Intent checkIntent = new Intent(app(), InternetConnectivity.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(checkIntent,
                new ComponentName(app(), InternetConnectivity.class),
                Robolectric.buildService(InternetConnectivity.class).create().get().onBind(checkIntent));
        // Returned so a test can hand a started-service intent to the same instance whose binder
        // was registered.
        return vpn;
    }

    /**
     * Runs the main looper until the condition holds, for up to 15 seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15000 ms from now; each turn runs the main looper's queued tasks and
        // sleeps 20 ms so background threads can proceed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check after the loop, so a condition met just at the deadline still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}

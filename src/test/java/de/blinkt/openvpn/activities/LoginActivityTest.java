/*
 * Exercises the login screen against a local LicenceServer, whose url is published as s4_verifyUrl
 * before each activity is built; the server is stopped after each test. A key is entered and sent
 * through send. Outcomes are read from the server_response text, the request paths the server
 * recorded, toasts and whether the activity is finishing. The tests cover a refused key, a server
 * that cannot be reached, the phone-state permission prompt, and results pushed by a Firebase
 * message or a broadcast.
 */
package de.blinkt.openvpn.activities;

import static de.blinkt.openvpn.TestHost.app;
import static de.blinkt.openvpn.TestHost.await;
import static de.blinkt.openvpn.TestHost.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.R;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import licence.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LicenceServer licenceServer;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenceServer(0);
        // Published before the activity is built so that its key checks go to this server.
        publish("s4_verifyUrl=" + licenceServer.url());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        licenceServer.stop();
    }

    private TextView response() {
        return activity.findViewById(R.id.server_response);
    }

    /**
     * Returns the button so a test can check that it is enabled again once the answer has come.
     */
    private Button send(String key) {
        ((TextView) activity.findViewById(R.id.secret_key)).setText(key);
        Button button = activity.findViewById(R.id.send_key);
        button.performClick();
        return button;
    }

    @Test
    public void refusedKeyShowsTheServersTextInRed() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The ANDROID_ID set here reappears as device=android-7 in the request path.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");

        // An empty key shows nothing and reaches no server: only the key-1 send is recorded below,
        // so the request count is 1.
        send("");
        assertEquals("", response().getText().toString());

        Button button = send("key-1");
        await(() -> LicenceServer.REFUSAL.equals(response().getText().toString()));
        assertEquals(Color.RED, response().getCurrentTextColor());
        assertTrue(button.isEnabled());
        assertEquals(1, licenceServer.requests().size());
        String request = licenceServer.requests().get(0);
        assertTrue(request, request.startsWith("/version4-verify?device=android-7&code=mode&flavour=crest&key=key-1"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerAsksToWait() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int closedPort;
        // Binding port 0 and then closing the socket yields a free port with nothing listening, so
        // the key check fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        publish("s4_verifyUrl=http://127.0.0.1:" + closedPort);
        send("key-1");
        await(() -> "Please wait. Trying alternative server".equals(response().getText().toString()));
    }

    @Test
    public void phoneStatePermissionIsAskedFor() {
        // READ_PHONE_STATE is not granted here, so sending asks for it; a denial under request
        // code 1 shows a toast and sends no request.
        send("key-1");
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        assertEquals("Unable to continue without granting permission", ShadowToast.getTextOfLatestToast());
        assertTrue(licenceServer.requests().isEmpty());

        // With a rationale due, the next send shows a dialog titled Read phone state.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        send("key-1");
        assertEquals("Read phone state", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pushedAuthResultReachesTheScreen() throws Exception {
        Map<String, String> refusal = new HashMap<>();
        refusal.put("authSuccess", "false");
        refusal.put("loginFailureReason", "Key already used");
        // A push with authSuccess false puts its loginFailureReason on the screen.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(refusal));
        await(() -> "Key already used".equals(response().getText().toString()));

        // A broadcast with auth_success true closes the screen with result code 202.
        app().sendBroadcast(new Intent("com.mitavio.newlife").putExtra("auth_success", true));
        await(() -> activity.isFinishing());
        assertEquals(202, shadowOf(activity).getResultCode());
    }
}

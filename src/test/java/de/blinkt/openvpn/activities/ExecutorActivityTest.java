/*
 * Drives ExecutorActivity through its start-up, connect, disconnect and option flows under
 * Robolectric, with remote config published per test and services bound in setup. Setup
 * authenticates the key and marks the VPN not connected; start optionally adds the du and eti
 * profiles before building the activity. Results are read from stored values (Storage,
 * ProfileManager, ServerUpdation.lastUpdatedTime), the texts on screen, the activities and
 * services the app started, and the dialogs and toasts shown. TestHost.await is used wherever the
 * work finishes on another thread or on a later looper turn.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestHost;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExecutorActivityTest {

    /** The device's geocoder: every place is in the United Arab Emirates. */
    @Implements(Geocoder.class)
    public static class EmiratesGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode("AE");
            return Collections.singletonList(address);
        }
    }

    /**
     * The status text the activity shows for the not-connected state.
     */
    private static final String NOT_CONNECTED = "Not connected to the server";
    private ServiceController<OpenVPNService> vpn;
    private ExecutorActivity activity;
    private ActivityController<ExecutorActivity> controller;

    @Before
    public void setUp() {
        // Three days plus a minute: calculateDays floors (3*86400000 + 60000 - elapsed) / 86400000
        // to 3 for as long as the test takes under a minute.
        TestHost.authenticate(3 * 24 * 60 * 60 * 1000L + 60000);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        vpn = TestHost.bindServices();
    }

    private ExecutorActivity start(boolean withProfiles) {
        if (withProfiles) {
            // These are the same two profiles ServerUpdation creates, added here without any
            // fetch.
            ProfileManager.getInstance(app()).addProfile(new VpnProfile("du"));
            ProfileManager.getInstance(app()).addProfile(new VpnProfile("eti"));
        }
        // setup runs create, start and resume, so work begun on resume is already under way when
        // this returns.
        controller = Robolectric.buildActivity(ExecutorActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String stunnelServers() {
        return new Storage(app()).readStunnelFromFile();
    }

    /** The next activity of this class that the app started, skipping others (permission requests). */
    private Intent nextStarted(Class<?> activityClass) throws InterruptedException {
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the started-activity queue until a match is found; intents that do not match
            // are dropped, so later calls will not see them.
            for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String closedLoopbackUrl() throws Exception {
        // The socket binds a free port and closes when the try block ends, so the URL points at a
        // port with no listener and reads from it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/sample";
        }
    }

    @Test
    public void firstStartUpdatesServersAndTheIconUpdatesAgain() throws Exception {
        // podi_v2 carries the list that ends up in the stunnel file; podi_vila_v2 is the text
        // expected in the server tag.
        publish("podi_v2=box1.example:443,box2.example:443", "podi_vila_v2=Gulf-2");
        // Taken before start, so lastUpdatedTime >= before proves an update made in this test and
        // not a static value left by an earlier one.
        long before = System.currentTimeMillis();
        // No profiles exist yet; the first start's server update must create both of them.
        start(false);
        View server = activity.findViewById(R.id.server);
        // ServerUpdation re-enables the icon in its finally block on the UI thread, and it sets
        // the time only when it replaced the profiles.
        await(() -> server.isEnabled() && ServerUpdation.lastUpdatedTime >= before);
        List<String> names = new ArrayList<>();
        for (VpnProfile profile : ProfileManager.getInstance(app()).getProfiles()) names.add(profile.getName());
        Collections.sort(names);
        assertEquals("[du, eti]", names.toString());
        assertEquals("box1.example:443,box2.example:443", stunnelServers());
        assertEquals(" Validity 3", text(R.id.remaining));
        assertEquals("Gulf-2", text(R.id.tv_server_tag));
        assertEquals("6086", text(R.id.tv_app_version));

        long first = ServerUpdation.lastUpdatedTime;
        // A short pause so the second update's time is strictly later than the first.
        Thread.sleep(5);
        server.performClick();
        // The click disables the icon until the update it triggered has run.
        assertFalse(server.isEnabled());
        await(() -> server.isEnabled() && ServerUpdation.lastUpdatedTime > first);
        // The profiles are removed before being added again, so there are still two.
        assertEquals(2, ProfileManager.getInstance(app()).getProfiles().size());
    }

    @Test
    public void connectStartsTheEtiProfileAndChecksTheInternet() throws Exception {
        // The sample-file URL points at a closed port, so the internet check after connecting
        // fails; the protocol value tcp is expected to be stored as TCP.
        publish("podi_v2=box1.example:443", "kireedam_chattam_v2=tcp",
                "internet_check_sample_files=" + closedLoopbackUrl());
        start(true);
        // Log size before connecting, so only lines added afterwards are searched.
        int logged = VpnStatus.getLog().size();
        Button connect = activity.findViewById(R.id.connect);
        connect.performClick();
        assertEquals("    Connecting    ", connect.getText().toString());

        Intent launch = nextStarted(LaunchVPN.class);
        assertEquals("eti", ProfileManager.get(app(), launch.getStringExtra(LaunchVPN.EXTRA_KEY)).getName());
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        // The started-service queue may hold other services first; the loop skips ahead to the
        // OpenVPNService start.
        Intent service = shadowOf(app()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(OpenVPNService.class.getName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        // Robolectric does not run started services, so the intent is handed by hand to the
        // instance whose binder is registered.
        vpn.get().onStartCommand(service, 0, 1);

        await(() -> "Connected successfully.".equals(text(R.id.vpnstatus)));
        assertEquals("   Connected   ", connect.getText().toString());
        String conf = new String(Files.readAllBytes(new File(app().getCacheDir(), "stunnel.conf").toPath()));
        assertTrue(conf, conf.contains("connect=box1.example:443\n"));
        // The stored port equals ProxyServer.PORT.
        assertEquals("2412", new Storage(app()).getPort());
        assertEquals("TCP", new Storage(app()).getProtocol());
        // Only the lines logged since the connect are searched for the message about failing the
        // internet check.
        await(() -> VpnStatus.getLog().subList(logged, VpnStatus.getLog().size())
                .contains("MITAVIO_LOG: no internet after connected VPN"));
    }

    @Test
    public void statesShowAsTheyCome() throws Exception {
        publish();
        start(true);
        await(() -> NOT_CONNECTED.equals(text(R.id.vpnstatus)));
        // Holds on to the first activity's status view; after destroy it must stop following state
        // changes.
        TextView destroyedStatus = activity.findViewById(R.id.vpnstatus);
        controller.pause().stop().destroy();
        start(false);
        Button connect = activity.findViewById(R.id.connect);
        await(() -> NOT_CONNECTED.equals(text(R.id.vpnstatus)));

        // The no-network state shows its own status text while the button stays on Connect.
        VpnStatus.updateStateString("NONETWORK", "", 0, ConnectionStatus.LEVEL_NONETWORK);
        await(() -> text(R.id.vpnstatus).startsWith("NO INTERNT."));
        assertEquals("   Connect   ", connect.getText().toString());
        assertEquals(NOT_CONNECTED, destroyedStatus.getText().toString());

        // A click while not connected starts connecting; the not-connected state then shows the
        // raw level, and the button stays on Connecting.
        connect.performClick();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        await(() -> "STATUS: LEVEL_NOTCONNECTED".equals(text(R.id.vpnstatus)));
        assertEquals("   Connecting   ", connect.getText().toString());

        // A second click turns back: the same state now shows the plain not-connected text, and
        // the button reads Connect again.
        connect.performClick();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        await(() -> NOT_CONNECTED.equals(text(R.id.vpnstatus)));
        assertEquals("   Connect   ", connect.getText().toString());
    }

    @Test
    public void connectWithoutAnEtiProfileGoesBackToConnect() throws Exception {
        publish();
        // Only du exists, so no eti profile can be launched and the button returns to Connect.
        ProfileManager.getInstance(app()).addProfile(new VpnProfile("du"));
        start(false);
        Button connect = activity.findViewById(R.id.connect);
        connect.performClick();
        await(() -> "   Connect   ".equals(connect.getText().toString()));
        assertEquals(NOT_CONNECTED, text(R.id.vpnstatus));
    }

    @Test
    public void disconnectWaitsForTheAdThenStopsTheTunnel() throws Exception {
        // With a show timeout of 0, no earlier showing holds back the ad on disconnect.
        publish("tree_int_GAD_on_disonnect=true", "tree_ad_timeout=1", "tree_ad_show_timeout=0");
        start(true);
        Storage storage = new Storage(app());
        // Read after start, since resuming the activity can already record a showing.
        long shownBefore = storage.getLastAdShownTime();
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        await(() -> "Connected successfully.".equals(text(R.id.vpnstatus)));
        Button connect = activity.findViewById(R.id.connect);
        // A click while connected opens DisconnectVPN with the ad extra set.
        connect.performClick();

        Intent disconnect = nextStarted(DisconnectVPN.class);
        assertTrue(disconnect.getBooleanExtra("show_ad_on_disconnect", false));
        DisconnectVPN screen = Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup().get();
        // No ad loads while the tunnel is up: the tunnel stops once the ad's wait is over,
        // then the deferred ad loads and is shown.
        Thread.sleep(500);
        assertTrue(VpnStatus.isVPNActive());
        await(() -> screen.isFinishing() && NOT_CONNECTED.equals(text(R.id.vpnstatus)));
        assertEquals("   Connect   ", connect.getText().toString());
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(storage.getLastAdShownTime() > shownBefore);
    }

    @Test
    public void streamingBoxesAreForProUsers() throws Exception {
        // podi_v2 is the basic server list; choodan_tharam_crest_v2 and vala_cinema_crest_v2 give
        // the servers for the two check boxes.
        publish("podi_v2=basic.example:443", "choodan_tharam_crest_v2=hotstar.example:443",
                "vala_cinema_crest_v2=netflix.example:443");
        start(true);
        CheckBox hotstar = activity.findViewById(R.id.hotstar);
        CheckBox netflix = activity.findViewById(R.id.netflix_us);
        // Not a pro user, so the click is undone and a dialog explains why.
        hotstar.performClick();
        await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(hotstar.isChecked());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("This feature is not available on basic version"));

        // As a pro user with a running connection, ticking a box swaps the stunnel list to that
        // box's server and starts LaunchVPN again with the running profile's key.
        new Storage(app()).setIsProUser(true);
        VpnStatus.setConnectedVPN("running-uuid");
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        hotstar.performClick();
        assertTrue(hotstar.isChecked());
        assertEquals("hotstar.example:443", stunnelServers());
        assertEquals("running-uuid", nextStarted(LaunchVPN.class).getStringExtra(LaunchVPN.EXTRA_KEY));

        // The boxes exclude each other: ticking the second one unticks the first.
        netflix.performClick();
        assertFalse(hotstar.isChecked());
        assertEquals("netflix.example:443", stunnelServers());
        // Unticking the last ticked box restores the basic server list.
        netflix.performClick();
        assertEquals("basic.example:443", stunnelServers());
    }

    private static String message(Dialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void logButtonFollowsRemoteConfig() throws Exception {
        // log_enable shows the log button, and its window lists the VpnStatus log, including a
        // line logged before start.
        publish("log_enable=true");
        VpnStatus.logWarning("tunnel log line");
        start(true);
        View log = activity.findViewById(R.id.support);
        assertEquals(View.VISIBLE, log.getVisibility());
        log.performClick();
        LogWindow window = Robolectric.buildActivity(LogWindow.class, nextStarted(LogWindow.class)).setup().get();
        // The list is the first child of the log window's content view.
        ListView lines = (ListView) ((android.view.ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < lines.getAdapter().getCount(); i++) shown.add(lines.getAdapter().getItem(i));
        assertTrue(shown.contains("tunnel log line"));

        // With log_enable false, both the button and its label are gone.
        publish("log_enable=false");
        start(true);
        assertEquals(View.GONE, activity.findViewById(R.id.support).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_support).getVisibility());
    }

    @Test
    public void sliderNotificationShowsOncePerText() throws Exception {
        publish("slider_notifications=Servers move tonight");
        // Two starts with the same text: the first stores the text's hash, and the second finds
        // the same hash and shows nothing, so exactly one dialog appears.
        start(true);
        start(false);
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Servers move tonight".equals(message(dialog))) shown++;
        }
        assertEquals(1, shown);
    }

    @Test
    @Config(shadows = EmiratesGeocoder.class)
    public void countryCodeComesFromTheLastLocation() throws Exception {
        publish();
        // Both location permissions are granted and a last known GPS fix is set, so the activity
        // can geocode it through the shadow above.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.2);
        location.setLongitude(55.3);
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start(true);
        await(() -> "AE".equals(new Storage(app()).getCurrentCountryCode()));

        // With coarse location denied, a denied result for request code 686 resets the stored code
        // to NOT_SET and shows a toast.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start(false);
        activity.onRequestPermissionsResult(686, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        assertEquals("NOT_SET", new Storage(app()).getCurrentCountryCode());
        assertEquals("Please grant permission to access location for better performance", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Tests when the interstitial ad service shows an ad, using the stored last-shown time as the
 * witness. Setup publishes an ad show timeout of 600000 and an ad timeout of 0, marks the VPN not
 * connected and binds the services. The first test checks three things: a resumed ExecutorActivity
 * records a showing; a second show within the timeout reports false and leaves the time alone;
 * and, once the time is cleared, a disconnect with the ad extra shows one. The second test checks
 * that loading is deferred while the VPN is up, until a disconnect state arrives.
 */
package com.mitavio.ads;

import static de.blinkt.openvpn.TestHost.app;
import static de.blinkt.openvpn.TestHost.await;
import static de.blinkt.openvpn.TestHost.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestHost;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdServiceTest {

    private final List<Boolean> heard = new ArrayList<>();
    private final Storage storage = new Storage(app());

    @Before
    public void setUp() throws Exception {
        publish("tree_ad_show_timeout=600000", "tree_ad_timeout=0");
        // Each test starts not connected, since a service built while connected defers its
        // loading.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        TestHost.bindServices();
    }

    @Test
    public void adShowsOnlyOnceTheShowTimeoutHasPassed() throws Exception {
        TestHost.authenticate(60000);
        Activity executor = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        long shownOnResume = storage.getLastAdShownTime();
        assertTrue(shownOnResume > 0);

        // This falls within the show timeout of the showing recorded on resume, so the handler
        // hears false and the stored time stays as it was.
        new InterstitialAdService(executor).show(false, heard::add);
        assertEquals(List.of(false), heard);
        assertEquals(shownOnResume, storage.getLastAdShownTime());

        // Clearing the time puts the last showing beyond the timeout, so the disconnect screen's
        // ad may show.
        storage.setLastAdShownTime(0);
        DisconnectVPN disconnect = Robolectric.buildActivity(DisconnectVPN.class,
                new Intent(app(), DisconnectVPN.class).putExtra("show_ad_on_disconnect", true)).setup().get();
        assertTrue(storage.getLastAdShownTime() > 0);
        // The screen finishes only after the ad completes and the tunnel stop has run.
        await(disconnect::isFinishing);
    }

    @Test
    public void loadingWaitsWhileTheVpnIsUp() throws Exception {
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdService service = new InterstitialAdService(activity);
        // A service built while connected sets this flag, so loading waits for a disconnect.
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "loadOnDisconnect"));

        service.show(false, heard::add);
        // No ad is available, so the handler hears false and no showing is recorded.
        await(() -> heard.size() == 1);
        assertEquals(List.of(false), heard);
        assertEquals(0, storage.getLastAdShownTime());

        // The disconnect state clears the flag, and the deferred ad is loaded and shown within
        // this call.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "loadOnDisconnect"));
        assertTrue(storage.getLastAdShownTime() > 0);
    }
}

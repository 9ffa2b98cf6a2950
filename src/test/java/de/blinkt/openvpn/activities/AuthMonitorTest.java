/*
 * Tests the AuthMonitor job against a LicenceServer whose URL is published as s4_verifyUrl before
 * each test and stopped after it. When the stored key is refused, the job removes every profile,
 * stops the tunnel, clears the authenticated flag and starts LaunchActivity, and its finish call
 * asks to be rescheduled. handle sends nothing unless both the key and the flag are set. The
 * remaining tests check that Helper.scheduleJob registers a recurring job under the key, and how
 * AuthResponse splits a dollar-separated reply.
 */
package de.blinkt.openvpn.activities;

import static de.blinkt.openvpn.TestHost.app;
import static de.blinkt.openvpn.TestHost.await;
import static de.blinkt.openvpn.TestHost.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.TestHost;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import licence.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthMonitorTest {

    /** The job as the scheduler runs it, with its finish call kept. */
    public static class ScheduledAuthMonitor extends AuthMonitor {
        /**
         * Null until jobFinished runs; volatile so the polling test thread sees a write made by
         * whichever thread finishes the job.
         */
        volatile Boolean rescheduled;

        @Override
        public void jobFinished(JobParameters job, boolean needsReschedule) {
            // Keeps the flag instead of calling the superclass.
            rescheduled = needsReschedule;
        }
    }

    private LicenceServer licenceServer;
    private SharedPreferences auth;

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenceServer(0);
        publish("s4_verifyUrl=" + licenceServer.url());
        auth = app().getSharedPreferences("AUTH", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        licenceServer.stop();
    }

    @Test
    public void refusedKeyRemovesProfilesStopsTheVpnAndOpensLaunch() throws Exception {
        // The key and the flag are both set, which handle needs before it sends a request.
        auth.edit().putString("secret_key", "key-9").putBoolean("is_authenticated", true).commit();
        ProfileManager.getInstance(app()).addProfile(new VpnProfile("eti"));
        TestHost.bindServices();
        // The tunnel is marked up so the test can see the job stop it.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);

        ScheduledAuthMonitor monitor = Robolectric.buildService(ScheduledAuthMonitor.class).create().get();
        // True means the work continues after onStartJob returns and ends with jobFinished, which
        // await waits for.
        assertTrue(monitor.onStartJob(new JobParameters() {
        }));
        await(() -> monitor.rescheduled != null);

        assertTrue(monitor.rescheduled);
        assertEquals(1, licenceServer.requests().size());
        // The stored key is sent as the request's last query parameter.
        assertTrue(licenceServer.requests().get(0).endsWith("&key=key-9"));
        assertTrue(ProfileManager.getInstance(app()).getProfiles().isEmpty());
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(auth.getBoolean("is_authenticated", true));
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRequestWithoutKeyOrFlag() throws Exception {
        ScheduledAuthMonitor monitor = Robolectric.buildService(ScheduledAuthMonitor.class).create().get();
        auth.edit().putBoolean("is_authenticated", true).commit();
        // Flag without a key: no request is sent.
        monitor.handle();
        auth.edit().putString("secret_key", "key-9").putBoolean("is_authenticated", false).commit();
        // Key without the flag: no request either, and no activity is started.
        monitor.handle();
        assertTrue(licenceServer.requests().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void scheduleJobHandsARecurringAuthMonitorJobToTheScheduler() {
        // The job is registered under the key that is passed in, here key-3.
        Helper.scheduleJob(app(), "key-3");
        Job job = GooglePlayDriver.getScheduledJob("key-3");
        assertEquals(AuthMonitor.class, job.getService());
        assertTrue(job.isRecurring());
    }

    @Test
    public void authResponseFields() {
        // A 200 reply splits on $ into server, validity, reseller and a TRUE pro flag.
        AuthResponse pro = new AuthResponse(200, "box.example:443$86400000$Acme$TRUE");
        assertTrue(pro.passed);
        assertEquals("box.example:443", pro.getServer());
        // Validity is the second field, parsed as a long.
        assertEquals(Long.valueOf(86400000L), pro.validity());
        assertEquals("Acme", pro.getReseller());
        assertTrue(pro.isProUser());

        // Any other status fails: the whole body becomes the server field, validity is 0 and the
        // reseller is null.
        AuthResponse refused = new AuthResponse(201, "Key not valid");
        assertFalse(refused.passed);
        assertEquals("Key not valid", refused.getServer());
        assertEquals(Long.valueOf(0), refused.validity());
        assertNull(refused.getReseller());
        assertFalse(refused.isProUser());
    }
}

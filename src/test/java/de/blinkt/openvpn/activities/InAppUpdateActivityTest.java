/*
 * Drives the in-app update screen under Robolectric along its three routes: the store link for a
 * mandatory version, the Play immediate-update flow, and an APK download through the system
 * download service. FinishedDownloads replaces that service, so each query reports the status held
 * in its static field as if the queued download had already ended. It also records the last id
 * handed out and how many status queries were made. Its static fields and the faked update offer
 * outlive a test, so tearDown restores both before the next one. Each test opens the activity
 * through open, which runs it up to its resumed state.
 */
package de.blinkt.openvpn.activities;

import static de.blinkt.openvpn.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestHost;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateActivityTest {

    /** The device's download service: a queued download has ended at once, with this status. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Id returned by the last enqueue, so a test can look up that request and name the
         * download in the completion broadcast.
         */
        static long lastId;
        static int status = DownloadManager.STATUS_SUCCESSFUL;
        /**
         * Volatile so that counts made while the activity polls can be read from the test thread;
         * aFailedDownloadEndsThePolling compares two readings of it.
         */
        static volatile int queries;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            return lastId = super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            // One row per query: a success reports 4096 of 4096 bytes, which the screen shows as
            // 100%, while any other status reports 0 of 4096.
            cursor.addRow(new Object[]{status, 4096, status == DownloadManager.STATUS_SUCCESSFUL ? 4096 : 0});
            queries++;
            return cursor;
        }
    }

    @After
    public void tearDown() {
        // Both values are static, so without this reset an update offer or a failed status would
        // carry into the next test.
        AppUpdateManager.offerUpdate(false);
        FinishedDownloads.status = DownloadManager.STATUS_SUCCESSFUL;
    }

    private InAppUpdateActivity open(Intent intent) {
        return Robolectric.buildActivity(InAppUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void mandatoryVersionOpensTheStoreScreen() throws Exception {
        TestHost.publish();
        TestHost.authenticate(60000);
        // With authentication set, mandatory version 6087 stored and no VPN connection, the
        // executor is expected to start the update screen flagged as mandatory.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        new Storage(app()).setMandatoryVersion(6087);
        Activity executor = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        Intent update = shadowOf(executor).getNextStartedActivity();
        assertEquals(InAppUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra(InAppUpdateActivity.MANDATORY_UPDATE, false));

        InAppUpdateActivity activity = open(update);
        assertEquals("Update Tunnel", ((TextView) activity.findViewById(R.id.tv_app_update_heading)).getText().toString());
        assertEquals("Tunnel recommends you to update to latest version.",
                ((TextView) activity.findViewById(R.id.tv_app_update_msg)).getText().toString());
        activity.findViewById(R.id.btn_update_from_store).performClick();
        // The first click gets the market link because Robolectric starts any intent while
        // activity checks are off.
        assertEquals("market://details?id=de.blinkt.openvpn", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here an intent with no matching activity fails to start, and only the https store
        // page is registered, so the next click must fall back to it.
        shadowOf(app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=de.blinkt.openvpn")), browser);
        activity.findViewById(R.id.btn_update_from_store).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=de.blinkt.openvpn",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeUpdateRunsTheImmediateFlowUntilItSucceeds() {
        // No update is offered yet, so the screen reports that in a toast and closes itself.
        InAppUpdateActivity none = open(new Intent(app(), InAppUpdateActivity.class));
        assertEquals("No Update Available", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        AppUpdateManager.offerUpdate(true);
        InAppUpdateActivity activity = open(new Intent(app(), InAppUpdateActivity.class));
        // 701 is the request code of the immediate flow: a cancelled result starts the flow again,
        // and only RESULT_OK ends it, leaving no further start.
        assertEquals(701, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(701, Activity.RESULT_CANCELED, null);
        assertEquals(701, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(701, Activity.RESULT_OK, null);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void apkUpdateDownloadsAndRefusesAForeignPackage() throws Exception {
        Intent intent = new Intent(app(), InAppUpdateActivity.class).putExtra("apk_url", "https://updates.example/app.apk");
        InAppUpdateActivity cancelled = open(intent);
        cancelled.findViewById(R.id.btn_cancel_update).performClick();
        assertTrue(cancelled.isFinishing());

        InAppUpdateActivity activity = open(intent);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A second opening asks for storage access first; the test answers under request code 602,
        // where -1 is a denial and 0 a grant.
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(602, storage, new int[]{-1});
        assertEquals("Please grant permission to access FILES to proceed", ShadowToast.getTextOfLatestToast());

        // Granting in both the shadow and the result lets the download be queued; the shadow then
        // reports it finished, so progress reaches 100%.
        shadowOf(app()).grantPermissions(storage);
        activity.onRequestPermissionsResult(602, storage, new int[]{0});
        DownloadManager manager = app().getSystemService(DownloadManager.class);
        FinishedDownloads downloads = Shadow.extract(manager);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(FinishedDownloads.lastId));
        assertEquals("https://updates.example/app.apk", request.getUri().toString());
        TestHost.await(() -> "100%".equals(((TextView) activity.findViewById(R.id.tv_progress)).getText().toString()));

        // Text that is not an Android package, placed under the Downloads path; after the
        // completion broadcast for lastId the screen must reject it and close with a toast.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dubai.apk");
        apk.getParentFile().mkdirs();
        Helper.writeStringToFileOrThrow("not an android package", apk);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, FinishedDownloads.lastId));
        TestHost.await(activity::isFinishing);
        assertEquals("Downloaded update could not be verified", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void aFailedDownloadEndsThePolling() throws Exception {
        // Every query now reports failure and storage is already granted, so the download starts
        // on open; two readings taken 200 ms apart must match, showing that polling stopped after
        // the failure.
        FinishedDownloads.status = DownloadManager.STATUS_FAILED;
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent(app(), InAppUpdateActivity.class).putExtra("apk_url", "https://updates.example/app.apk"));
        Thread.sleep(200);
        int queries = FinishedDownloads.queries;
        Thread.sleep(200);
        assertEquals(queries, FinishedDownloads.queries);
    }
}

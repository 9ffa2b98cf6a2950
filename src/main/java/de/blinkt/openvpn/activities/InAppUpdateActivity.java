/*
 * Drives an app update by one of three routes, chosen in onCreate: downloading an APK from a URL
 * passed in the intent, the Play Core immediate in-app update flow, or a button that opens the
 * Play Store page. With a URL, it asks for write permission if needed and enqueues the file with
 * DownloadManager. A background thread polls the download's progress while it runs. When the
 * completion broadcast for that download id arrives, it checks the file's package name and
 * signatures against the installed app before launching the installer. Without a URL, a mandatory
 * update falls back to the store screen when the in-app flow fails or finds nothing.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import de.blinkt.openvpn.R;

import java.io.File;
import java.util.Arrays;

public class InAppUpdateActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the outcome of the in-app update
     * flow.
     */
    private static final int MY_APP_UPDATE_REQUEST_CODE = 701;
    /**
     * Request code matched in onRequestPermissionsResult to resume the APK download once write
     * permission is granted.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL = 602;
    /**
     * Intent extra key. When it is true, a failed or unavailable in-app update shows the store
     * screen instead of finishing.
     */
    public static final String MANDATORY_UPDATE = "is_mandatory_update";

    Context mContext;
    Activity mActivity;
    AppUpdateManager appUpdateManager;
    /**
     * Taken from the "apk_url" extra. A non-null value selects the APK route and is the source
     * that DownloadManager fetches.
     */
    String updateURL;
    boolean isMandatoryUpdate = false;
    /**
     * Completion receiver for the current download. It is kept so onDestroy can unregister it if
     * it is still registered, and it is null once it has unregistered itself.
     */
    BroadcastReceiver downloadReceiver;

    RelativeLayout lytUpdateFromStore, lytDownloadingAPK, lytInAppUpdate;
    TextView tvUpdateStatus, tvProgress;
    Button btnCancelUpdate, btnUpdateFromStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_update);

        mContext = this;
        mActivity = this;

        Intent updateIntent = getIntent();
        updateURL = updateIntent.getStringExtra("apk_url");
        isMandatoryUpdate = updateIntent.getBooleanExtra(MANDATORY_UPDATE, false);

        // A supplied URL takes precedence over any other route. Without one, API levels above 20
        // try the Play in-app flow and older levels get only the store button.
        if (updateURL != null) {
            setUI(updateMode.APK);
            updateAppByAPK(updateURL);
        } else if (Build.VERSION.SDK_INT > 20) {
            setUI(updateMode.IN_APP);
            checkForUpdate(mContext);
        } else {
            setUI(updateMode.STORE);
        }
    }

    enum updateMode {APK, IN_APP, STORE}

    /**
     * Looks up all three layouts before the switch, because each set*UI method hides the other two
     * and would hit a null view otherwise. checkForUpdate's callback can call this again later to
     * switch to the store screen.
     */
    private void setUI(updateMode mode) {

        // Initialize UI elements
        lytUpdateFromStore = findViewById(R.id.lyt_update_from_store);
        lytDownloadingAPK = findViewById(R.id.lyt_downloading_apk);
        lytInAppUpdate = findViewById(R.id.lyt_in_app_update);

        switch (mode) {

            case APK:
                setDownloadApkUi();
                break;
            case STORE:
                setUpdateFromStoreUI();
                break;
            case IN_APP:
                setInAppUpdateUI();
                break;
        }
    }

    private void setInAppUpdateUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.VISIBLE);
    }

    private void setUpdateFromStoreUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.VISIBLE);

        TextView appUpdateHeading = findViewById(R.id.tv_app_update_heading);
        TextView appUpdateMsg = findViewById(R.id.tv_app_update_msg);

        appUpdateHeading.setText("Update " + mContext.getString(R.string.app));
        appUpdateMsg.setText(mContext.getString(R.string.app) + " recommends you to update to latest version.");
        btnUpdateFromStore = findViewById(R.id.btn_update_from_store);

        btnUpdateFromStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateOnPlayStore(mContext);
            }
        });
    }

    /**
     * On the APK route, these views are looked up here and nowhere else. downloadAndInstallAPK and
     * the progress thread write to them, so this must run before updateAppByAPK.
     */
    private void setDownloadApkUi() {
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytDownloadingAPK.setVisibility(View.VISIBLE);

        tvUpdateStatus = findViewById(R.id.tv_update_status);
        tvProgress = findViewById(R.id.tv_progress);
        btnCancelUpdate = findViewById(R.id.btn_cancel_update);
        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing does not cancel the enqueued download. onDestroy only unregisters the
                // completion receiver.
                finish();
            }
        });
    }

    /**
     * Tries the Play Store app's market URI first. If no activity can handle it, opens the same
     * details page over https instead.
     */
    private void showUpdateOnPlayStore(Context context) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * With the permission already granted, the download starts at once. Otherwise it starts from
     * onRequestPermissionsResult after the user grants it, and a denial leaves only a toast.
     */
    private void updateAppByAPK(String updateURL) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_WRITE_EXTERNAL);
        } else {
            downloadAndInstallAPK();
        }
    }

    private void downloadAndInstallAPK() {
        tvUpdateStatus.setText("Preparing Download");
        tvProgress.setText("");
        // The APK goes to the public Downloads folder under a fixed name, so every run targets the
        // same path.
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        final String fileName = "dubai.apk";
        destination += fileName;
        final Uri uri = Uri.parse("file://" + destination);

        File file = new File(destination);
        // Clears any earlier file at this path before the new download is enqueued.
        if (file.exists()) file.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
        request.setDescription("Updating your app is mandatory");
        request.setTitle(mContext.getString(R.string.app));
        request.setDestinationUri(uri);

        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that both the progress poller and the completion receiver use to
        // pick out this download.
        final long downloadId = manager.enqueue(request);

        showDownloadProgress(manager, downloadId);

        //set BroadcastReceiver to install app when finished download
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                // The completion broadcast can report other downloads. Those are ignored, and the
                // receiver stays registered for its own.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }

                // The installer is launched only when the file parses as this app's package with
                // matching signatures. A failed download with no readable file also ends here,
                // because parsing it fails.
                if (!hasSamePackageAndSignature(file)) {
                    Log.d("INSTALL_APK", "Downloaded package does not match the installed app");
                    Toast.makeText(context, "Downloaded update could not be verified", Toast.LENGTH_SHORT).show();
                    unregisterReceiver(this);
                    downloadReceiver = null;
                    finish();
                    return;
                }

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority is the package name plus ".provider", which must match a
                // FileProvider declared for this app. The MIME type comes from DownloadManager for
                // this download id.
                install.setDataAndType(FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file),
                        manager.getMimeTypeForDownloadedFile(downloadId));
                // Lets the installer read the content URI, which it could not open otherwise.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {

                    startActivity(install);
                } catch (Exception e) {
                    Log.d("INSTALL_APK", e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(context, "Downloaded update could not be installed", Toast.LENGTH_SHORT).show();
                }

                // Unregistering here, on both exit paths, ties the receiver's life to this one
                // download; otherwise onDestroy unregisters it.
                unregisterReceiver(this);
                downloadReceiver = null;
                finish();
            }
        };
        //register receiver for when .apk download is compete
        downloadReceiver = onComplete;
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving before the completion broadcast arrives. The receiver clears this field
        // when it unregisters itself, so it is never unregistered twice.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
    }

    /**
     * Returns true only when the archive parses, names this app's package, has at least one
     * signature, and its signature array equals the installed app's element by element, in the
     * same order. A parse failure or a missing installed package gives false.
     */
    private boolean hasSamePackageAndSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each pass re-queries the row for this id and posts the percentage to the UI thread. Polling
     * stops after the pass that sees STATUS_SUCCESSFUL or STATUS_FAILED, or once the row is gone.
     */
    private void showDownloadProgress(DownloadManager manager, long downloadId) {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    Cursor cursor = manager.query(query);
                    // An empty cursor means the row for this id no longer exists, so there is
                    // nothing left to poll.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // Multiplying by 100L makes the arithmetic long, so large sizes cannot
                    // overflow int. For example, 1,500,000 of 3,000,000 bytes gives 50. A total
                    // not known yet (0 or -1) shows 0.
                    final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvUpdateStatus.setText("Downloading");
                            tvProgress.setText(dl_progress + "%");
                        }
                    });
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Asks Play Core for update info asynchronously and acts in the success listener. If an update
     * is available and allows the IMMEDIATE type, it starts the full-screen flow, whose outcome
     * comes back through onActivityResult.
     */
    private void checkForUpdate(final Context context) {
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Passing this activity with MY_APP_UPDATE_REQUEST_CODE routes the flow's
                    // result to onActivityResult.
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            MY_APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // If the flow cannot be started, a mandatory update switches to the store
                    // screen, while an optional one leaves the current screen as it is.
                    if (isMandatoryUpdate) {
                        setUI(updateMode.STORE);
                    }
                    e.printStackTrace();
                }
            } else {
                // When no immediate update is available, a mandatory update falls back to the
                // store button. Otherwise the user is told and the activity closes.
                if (isMandatoryUpdate) {
                    setUI(updateMode.STORE);

                } else {
                    Toast.makeText(context, "No Update Available", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_APP_UPDATE_REQUEST_CODE) {
            // Any result other than RESULT_OK, such as the user cancelling, is logged and the
            // check runs again. This relaunches the immediate flow while the update is still
            // available.
            if (resultCode != RESULT_OK) {
                Crashlytics.log("Update flow failed! Result code: " + resultCode);
                checkForUpdate(mContext);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL:
                // An empty grantResults array counts as denied. It occurs when the permission
                // request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAndInstallAPK();
                } else {
                    Toast.makeText(mContext, "Please grant permission to access FILES to proceed", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}

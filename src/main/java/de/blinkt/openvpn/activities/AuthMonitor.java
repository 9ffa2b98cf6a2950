/*
 * Re-verifies the stored key as a scheduled job. onStartJob runs handle on a new thread, then
 * marks the job finished and asks for a reschedule. handle reads the device id and key and returns
 * early when there is no key or the authenticated flag is off. Otherwise it calls a verify URL
 * built from remote config and wraps the status and body in AuthResponse. Any status other than
 * 200 removes the profile, stops the VPN, clears the flag and opens LaunchActivity; a 200 records
 * the success time in Storage.
 */
package de.blinkt.openvpn.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthMonitor extends JobService {

    public static final String SECRET_KEY = "secret_key";
    public static final String IS_AUTHENTICATED = "is_authenticated";


    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        // handle() does blocking network I/O, so it runs on its own thread; returning true tells
        // the dispatcher the work is still in progress.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Reached even when handle() throws, because the Throwable is caught above; true
                // asks for the job to be rescheduled.
                jobFinished(jobParameters, true);
            }
        }).start();
        return true;
    }

    public void handle() throws IOException {
        String deviceId = new Storage(this).getDeviceId();
        String secretKey = getSecretKey();
        if (secretKey == null) {
            return;
        }

        if (!isAuthenticated()) {
            return;
        }

        String host = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
        String val = Configuration.getRemoteConfig().getString("bogus_param");
        // val is inserted as a raw query fragment, and String.format fills the two %s with
        // deviceId and then secretKey, without URL-encoding.
        String url = "/version4-verify?device=%s&" + val + "&flavour=crest&key=%s";
        String final_url = host + url;
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format(final_url, deviceId, secretKey)).openConnection();
        urlConnection.setRequestProperty("Connection", "close");

        // Tags this thread's socket traffic for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(0xF00D);
        int code = urlConnection.getResponseCode();
        AuthResponse response;
        // Codes above 300 are read from the error stream and 300 itself from the input stream;
        // AuthResponse still counts anything but 200, such as 204, as not passed.
        if (code > 300) {
            InputStream errorStream = urlConnection.getErrorStream();
            response = new AuthResponse(code, Helper.readStream(errorStream));
            errorStream.close();
        } else {
            InputStream inputStream = urlConnection.getInputStream();
            response = new AuthResponse(code, Helper.readStream(inputStream));
            inputStream.close();
        }
        urlConnection.disconnect();

        // A rejected key drops the profile, stops the VPN and sends the user back to the launch screen
        if (!response.passed) {
            MyFirebaseMessagingService.removeProfile(this);
            MyFirebaseMessagingService.stopVpn(this);
            Intent launchActivityIntent = new Intent(this, LaunchActivity.class);
            launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clearing the flag makes later runs return at the isAuthenticated check until the
            // flag is set again.
            disable();
            startActivity(launchActivityIntent);
        } else {
            new Storage(this).setLastSuccessfulKeyAuth(System.currentTimeMillis());
        }
    }

    String getSecretKey() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        return preferences.getString(SECRET_KEY, null);
    }

    boolean isAuthenticated() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        return preferences.getBoolean(IS_AUTHENTICATED, false);
    }

    void disable() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_AUTHENTICATED, false);
        editor.commit();
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false means no reschedule when the job is stopped early; the thread started in
        // onStartJob is not stopped here.
        return false;
    }
}

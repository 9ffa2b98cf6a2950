/*
 * Takes an access key and a device identifier, then checks the pair against a verify URL from
 * remote configuration on a background task. The identifier is the telephony device id when
 * READ_PHONE_STATE is granted, or ANDROID_ID otherwise. On a passing check it stores the servers,
 * reseller, pro flag and key through Storage, then calls a second URL to use the key. Only when
 * that also passes are the authenticated flag and expiry time committed and a job scheduled
 * through Helper. The activity ends with result 200 after a passed check, or 202 on a success
 * broadcast, and otherwise shows the server's message.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class LoginActivity extends Activity implements View.OnClickListener {
    public static final String SECRET_KEY = "secret_key";
    private static final int REQUEST_PHONE_STATE = 1;
    public static final String AUTH_STATUS_MESSAGE = "auth_status_message";
    /**
     * Holds the entered key across the READ_PHONE_STATE request, so onRequestPermissionsResult can
     * continue with it.
     */
    private String tempKey = null;

    /**
     * Handles "com.mitavio.newlife" broadcasts while registered between onStart and onStop. Success
     * finishes with result 202. Anything else re-enables the button and shows the message.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra(AUTH_STATUS_MESSAGE);
            if (intent.getBooleanExtra("auth_success", false)) {
                LoginActivity.this.setResult(202);
                finish();
            } else {
                ((Button) findViewById(R.id.send_key)).setEnabled(true);
                ((TextView) findViewById(R.id.server_response)).setText(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        ((TextView) findViewById(R.id.server_response)).setText("");
        findViewById(R.id.send_key).setOnClickListener(this);
        // Code 1001 is not matched in onRequestPermissionsResult, so the outcome of this request
        // is not acted on.
        ActivityCompat
            .requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 1001);
        ((TextView) findViewById(R.id.tv_app_version_code)).setText(String.valueOf(6086));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitavio.newlife");
        // Registered in onStart and removed in onStop, so results broadcast while the activity is
        // stopped are not received.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        String editable = ((TextView) findViewById(R.id.secret_key)).getText().toString();

        // Empty input is ignored without any feedback.
        if (editable == null || editable.equals("")) {
            return;
        }

        tempKey = editable;
        checkForPhoneStatePermission(editable);
    }

    /**
     * Disables the send button until a failure re-enables it in onPostExecute or the broadcast
     * receiver, so only one key check runs at a time.
     */
    private void startAuth(String key, String deviceId) {
        ((Button) findViewById(R.id.send_key)).setEnabled(false);

        TextView textView = (TextView) findViewById(R.id.server_response);
        textView.setVisibility(View.VISIBLE);

        textView.setText("Starting Authentication : " +
            Utils.maskIPForDisplay(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)));
        new Connector().execute(key, deviceId);
    }

    /**
     * There are three outcomes. If the permission is granted, the check continues at once. After
     * an earlier denial, a dialog explains and then asks again. Otherwise the system prompt
     * appears. The last two continue in onRequestPermissionsResult.
     */
    private void checkForPhoneStatePermission(String key) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            startAuthWithDeviceId(key);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                showPermissionMessage();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            }
        }
    }

    @SuppressLint("HardwareIds")
    private void startAuthWithDeviceId(String key) {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId can return null, for example on a device without telephony, so ANDROID_ID is
        // used in its place.
        String deviceId = tManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure
                .getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        startAuth(key, deviceId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission callback carries no key, so the key saved in tempKey is used.
                startAuthWithDeviceId(tempKey);
            } else {
                Toast.makeText(this, "Unable to continue without granting permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPermissionMessage() {
        new AlertDialog.Builder(this)
            .setTitle("Read phone state")
            .setMessage("This app requires the permission to read phone state to continue")
            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                }
            }).create().show();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of closing this screen, so
        // LaunchActivity gets no cancel result.
        moveTaskToBack(true);
    }

    /**
     * Runs both HTTP calls off the UI thread, with keys[0] as the key and keys[1] as the device
     * id. Progress value 1 reports the save step, and the verify response goes to onPostExecute.
     */
    private class Connector extends AsyncTask<String, Integer, AuthResponse> {
        public static final long SECONDS_30_DAYS = 2592000;
        String midParam = Configuration.getRemoteConfig().getString("bogus_param");
        /**
         * The templates hold only the path and query. doInBackground prefixes them with the verify
         * URL, and an AsyncTask instance executes once, so the prefix is added once. midParam is
         * inserted verbatim as a whole query fragment.
         */
        String verifyUrlTemplate = "/version4-verify?device=%s&" + midParam + "&flavour=crest&key=%s";
        String updateKeyTemplate = "/version2-useKey?key=%s&device=%s";

        @Override
        protected AuthResponse doInBackground(String... keys) {
            String verifyURL = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
            verifyUrlTemplate = verifyURL + verifyUrlTemplate;
            updateKeyTemplate = verifyURL + updateKeyTemplate;

            SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
            Storage storage = new Storage(LoginActivity.this);
            String deviceId = keys[1];
            // The device id is saved before the check, so it stays stored even when verification
            // fails.
            storage.setDeviceId(deviceId);

            verifyAsync(keys[0], deviceId);
            // Arguments go in device-then-key order, matching the verify template's placeholders.
            AuthResponse response = passed(String.format(verifyUrlTemplate, deviceId, keys[0]));

            if (!response.passed) return response;

            publishProgress(1);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("is_authenticated", true);

            // end_time is the current wall-clock time in milliseconds plus validity().
            Long validity = response.validity();
            edit.putLong("end_time", System.currentTimeMillis() + validity);

            // These Storage writes happen before the use-key call and are kept whatever it
            // returns. Only the preference edit waits for that call.
            storage.setServers("localhost:4000");
            storage.setStunnelServers(response.getServer());
            storage.reseller(response.getReseller());
            storage.setIsProUser(response.isProUser());
            storage.setSecretKey(keys[0]);

            // Arguments go in key-then-device order, matching the use-key template.
            AuthResponse useKeyResponse = passed(String.format(String.format(updateKeyTemplate, keys[0], deviceId)));

            // If the use-key call does not pass, the edit is never committed, while the verify
            // response returned below still reports success. commit writes synchronously on this
            // background thread.
            if (useKeyResponse.passed) {
                edit.commit();
                Helper.scheduleJob(LoginActivity.this, keys[0]);
            }
            return response;
        }

        @Override
        protected void onPostExecute(AuthResponse response) {
            // A failure shows the response text in red and re-enables the send button for another
            // try.
            if (!response.passed) {
                TextView textView = (TextView) findViewById(R.id.server_response);
                textView.setTextColor(Color.RED);
                textView.setText(response.response());
                ((Button) findViewById(R.id.send_key)).setEnabled(true);
            } else {
                sendAnalytics(response);
                setResult(200);
                finish();
            }
        }

        private void sendAnalytics(AuthResponse response) {
            // No analytics event is logged when validity() is below 5.
            if (response.validity() < 5) return;

            Bundle data = new Bundle();
            data.putString("Reseller", "activated_" + Configuration.RESELLER);
            data.putString("Purchase", "activated");
            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, data);
        }

        private void verifyAsync(String key, String deviceId) {
            Bundle data = new Bundle();
            data.putString("key", key);
            data.putString("flavour", "crest");
            Storage storage = new Storage(LoginActivity.this);
            // Without a stored token, nothing is logged.
            if (Strings.isEmptyOrWhitespace(storage.getFcmToken())) return;
            String fcmToken = storage.getFcmToken();
            // Splits the token at index 70 into two parameters, which requires a token of at least
            // 70 characters.
            data.putString("fcmToken1", fcmToken.substring(0, 70));
            data.putString("fcmToken2", fcmToken.substring(70));
            data.putString("deviceId", deviceId);

            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, data);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Value 1 means verification passed and the results are being saved.
            if (values[0] == 1) {
                TextView textView = (TextView) findViewById(R.id.server_response);
                textView.setTextColor(Color.RED);
                textView.setText("Verification passed. Saving the key...");
            }
        }

        /**
         * Builds an AuthResponse from the status code and body. Codes below 300 read the normal
         * stream and others read the error stream. An IOException, including a connect timeout
         * after 10 seconds, becomes code 0 with a retry message.
         */
        private AuthResponse passed(String urlString) {
            try {

                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(10 * 1000);
                // Tags this thread's socket traffic for network statistics before getResponseCode
                // opens the connection.
                TrafficStats.setThreadStatsTag(0xF00D);
                int code = urlConnection.getResponseCode();
                InputStream stream = null;

                if (code < 300) {
                    stream = urlConnection.getInputStream();
                } else {
                    stream = urlConnection.getErrorStream();
                }

                String response = readStream(stream);
                AuthResponse authResponse = new AuthResponse(code, response);
                stream.close();
                urlConnection.disconnect();

                return authResponse;
            } catch (IOException e) {
                return new AuthResponse(0, "Please wait. Trying alternative server");
            }
        }

        /**
         * Reads until the stream ends and joins the lines with no separator, so line breaks in the
         * body are dropped.
         */
        private String readStream(InputStream stream) {
            Scanner scanner = new Scanner(stream);
            StringBuilder content = new StringBuilder();
            while (scanner.hasNextLine()) {
                content.append(scanner.nextLine());
            }
            scanner.close();

            return content.toString();
        }
    }
}

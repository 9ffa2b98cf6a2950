/*
 * Entry screen that calls Utils.fetchFCMToken and Configuration.initialize and initializes the
 * Mobile Ads SDK. It then sends an authenticated user to ExecutorActivity and anyone else to
 * LoginActivity for a result. A login result of 200 or 202 opens ExecutorActivity, and onResume
 * finishes this activity whenever authentication holds.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.fetchFCMToken(this);
        Configuration.initialize();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        if (MainActivity.authenticated(this)) {
            startActivity(new Intent(LaunchActivity.this, ExecutorActivity.class));
            finish();
        } else {
            startActivityForResult(new Intent(LaunchActivity.this, LoginActivity.class), 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (MainActivity.authenticated(this)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // LoginActivity sets 200 after a passed key check and 202 when its success broadcast
        // arrives.
        if (requestCode == 100 && (resultCode == 200 || resultCode == 202)) {
            startActivity(new Intent(LaunchActivity.this, ExecutorActivity.class));
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
}

package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import com.mitavio.ads.AdCompletionHandler;
import com.mitavio.ads.InterstitialAdService;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stops the tunnel, after an interstitial ad when "show_ad_on_disconnect" is set, then shows the
 * not-connected state on the main screen and closes.
 */
public class DisconnectVPN extends Activity {

    private InterstitialAdService adService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("show_ad_on_disconnect", false)) {
            adService = new InterstitialAdService(this);
            adService.show(true, new AdCompletionHandler() {
                @Override
                public void adCompleted(boolean isSuccess) {
                    stopVpn();
                }
            });
        } else {
            stopVpn();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(adService);
    }

    // Utils.stopVpn waits for the service, so it runs off the main thread.
    private void stopVpn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.stopVpn(DisconnectVPN.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExecutorActivity.stopButtonTriggered();
                        finish();
                    }
                });
            }
        }).start();
    }
}

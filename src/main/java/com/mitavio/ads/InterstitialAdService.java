/*
 * Loads and shows one interstitial ad at a time, reports each outcome to an AdCompletionHandler,
 * and spaces shows apart by a remotely configured interval measured from the last close time kept
 * in Storage. show either displays a loaded, unshown ad at once, or requests a load, sets
 * showAdWhenReady and starts a timer that reports failure. The AdListener callbacks then show the
 * pending ad when it loads, report false and retry when loading fails, and report true and record
 * the time when it closes. Loads are deferred while the VPN is active: reloadAd sets
 * loadOnDisconnect, and updateState retries when the VPN state changes. The handler field is
 * shared by show, the timer thread and the listener, and it is set to null after each report.
 */
package com.mitavio.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAdService implements VpnStatus.StateListener {

    private InterstitialAd interstitialAd;
    private Activity activity;
    private AdCompletionHandler adCompletionHandler;
    private Storage storage;
    private boolean showAdWhenReady = false;
    /**
     * Fires a failure report if a requested ad has not loaded in time. It is replaced on every
     * waiting show because a cancelled Timer cannot schedule again.
     */
    private Timer adLoadFailed;
    /**
     * Set when reloadAd skipped a load because the VPN was active, so updateState knows to retry.
     */
    private boolean loadOnDisconnect = false;
    /**
     * True once the current ad has been displayed, so the next show loads a fresh ad instead of
     * showing this one again.
     */
    private boolean isCurrentAdShown = false;

    /**
     * The load starts right away so that an ad may be ready by the first show. Registering as a
     * VPN state listener lets a load deferred by an active VPN run later.
     */
    public InterstitialAdService(Activity context) {
        activity = context;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getAdUnitId());
        storage = new Storage(activity);
        adLoadFailed = new Timer();
        VpnStatus.addStateListener(this);
        setUpListener();
        reloadAd();
    }

    public void show(boolean isTree, AdCompletionHandler adCompletionHandler) {

        // Inside the spacing interval the caller gets false at once, and no load is started.
        if (!isAllowedToShowAd()) {
            if (adCompletionHandler != null) adCompletionHandler.adCompleted(false);
            return;
        }

        this.adCompletionHandler = adCompletionHandler;
        if (isCurrentAdShown || !interstitialAd.isLoaded()) {
            reloadAd();
            long timeout = Configuration.getRemoteConfig().getLong(Configuration.AD_TIME_OUT);
            // Any earlier pending timeout is dropped, so only the latest show can time out.
            adLoadFailed.cancel();
            adLoadFailed = new Timer();
            showAdWhenReady = true;
            // AD_TIME_OUT is in seconds: a value of 5 schedules the failure report 5000 ms later
            // on the timer's own thread.
            adLoadFailed.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (InterstitialAdService.this.adCompletionHandler != null)
                        InterstitialAdService.this.adCompletionHandler.adCompleted(false);
                    InterstitialAdService.this.adCompletionHandler = null;
                }
            }, timeout * 1000);
        } else {
            showAdWhenReady = false;
            isCurrentAdShown = true;
            interstitialAd.show();
        }
    }

    private boolean isAllowedToShowAd() {

        if (!isAdTimeoutPassed()) {
            return false;
        }
        return true;
    }

    private boolean isAdTimeoutPassed() {

        long showAdTimeOutConfig = Configuration.getRemoteConfig().getLong(Configuration.AD_SHOW_TIMEOUT);
        // The stored time and AD_SHOW_TIMEOUT are added as milliseconds. For example, a last close
        // at 1000 with a timeout of 60000 allows the next ad only once the clock passes 61000.
        long nextAdShowTime = storage.getLastAdShownTime() + showAdTimeOutConfig;
        if (nextAdShowTime < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private void setUpListener() {
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // A newly loaded ad has not been shown yet. The timeout is cancelled so that it
                // cannot report false for an ad that did arrive.
                isCurrentAdShown = false;
                adLoadFailed.cancel();
                if (showAdWhenReady) {
                    showAdWhenReady = false;
                    interstitialAd.show();
                    isCurrentAdShown = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Load failure ends the wait with false and starts another load, which is deferred
                // if the VPN is up.
                adLoadFailed.cancel();
                if (adCompletionHandler != null) adCompletionHandler.adCompleted(false);
                adCompletionHandler = null;
                reloadAd();
            }

            @Override
            public void onAdClosed() {
                if (adCompletionHandler != null) adCompletionHandler.adCompleted(true);
                adCompletionHandler = null;
                // The close time starts the next spacing interval checked by isAdTimeoutPassed.
                storage.setLastAdShownTime(System.currentTimeMillis());
            }
        });
    }

    private void reloadAd() {

        // A load already in progress is not duplicated. Its onAdLoaded will honour
        // showAdWhenReady.
        if (interstitialAd.isLoading()) return;

        if (VpnStatus.isVPNActive()) loadOnDisconnect = true;
        else
            try {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            } catch (Throwable thr) {
                System.out.println(thr);
            }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // Any level other than LEVEL_CONNECTED runs the deferred load, and clearing the flag first
        // makes it run once per deferral.
        if (loadOnDisconnect && (ConnectionStatus.LEVEL_CONNECTED != level)) {
            loadOnDisconnect = false;
            reloadAd();
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    private String getAdUnitId() {

        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }
}

package com.mitavio.servers;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Fetches remote config and stores its server list. When told to, it also replaces the stored
 * profiles with one for each network that ExecutorActivity picks from ("eti", "du").
 */
public class ServerUpdation {

    public static long lastUpdatedTime = 0;
    private static final String[] NETWORKS = {"eti", "du"};

    private Activity activity;
    private boolean updateProfile = false;

    public ServerUpdation(Activity activity) {
        this.activity = activity;
    }

    public void shouldUpdateProfile(boolean updateProfile) {
        this.updateProfile = updateProfile;
    }

    /**
     * The view is enabled again on the UI thread once the update has run, whatever its outcome.
     */
    public void triggerServerUpdation(final View view) {
        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                try {
                    FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                    remoteConfig.activateFetched();
                    new Storage(activity).setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                    if (updateProfile) {
                        Utils.removeProfile(activity);
                        ProfileManager profileManager = ProfileManager.getInstance(activity);
                        for (String network : NETWORKS) {
                            profileManager.addProfile(new VpnProfile(network));
                        }
                        lastUpdatedTime = System.currentTimeMillis();
                    }
                } finally {
                    Utils.runOnUi(new Handler() {
                        @Override
                        public void action() {
                            view.setEnabled(true);
                        }
                    });
                }
            }
        });
    }
}

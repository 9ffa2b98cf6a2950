/*
 * Handles Firebase Cloud Messaging data payloads, reading three kinds of entries from each
 * message: an authentication result, a mandatory version number and a restart flag. A successful
 * authentication records the authenticated state and its expiry in the AUTH preferences, stores
 * the server, stunnel server and key values through Storage, reports the key as an analytics event
 * and broadcasts the result within the app; a failed one only broadcasts the reason. The version
 * is saved to Storage. When the restart flag is true, every VPN profile is removed, the VPN
 * service is asked to stop and the process exits.
 */
package de.blinkt.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String SERVER_UPDATION_BY_PUSH = "server_updation_by_push";
    public static final String SERVER_UPDATION_START = "START";
    public static final String SERVER_UPDATION_END = "END";
    public static final String UPDATION_STATUS = "updation_status";
    public static final String AUTH_SUCCESS = "auth_success";
    public static final String STUNNEL_SERVERS = "stunnel_servers";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean shouldKillService = false;
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // All three handlers read the same payload independently; only the restart flag
            // decides whether the process is stopped.
            handleAuth(data);
            handleUpdation(data);
            shouldKillService = explicitRestart(data);
        }
        if (shouldKillService) {
            // Profiles are removed first because triggerRebirth ends the process.
            removeProfile(this);
            triggerRebirth(this);
        }
    }

    private void handleAuth(Map<String, String> data) {

        String auth_success = data.get("authSuccess");
        Storage storage = new Storage(this);
        // Boolean.valueOf is true only for "true" in any letter case, so a missing authSuccess
        // takes the failure branch.
        if (Boolean.valueOf(auth_success)) {
            SharedPreferences.Editor editor = getSharedPreferences("AUTH", MODE_PRIVATE).edit();
            editor.putBoolean("is_authenticated", true);
            // remainingValidity is added as milliseconds: at now = 1,000,000 with "3600000" the
            // stored end_time is 4,600,000; a missing or non-numeric value throws
            // NumberFormatException before commit, so nothing here is saved.
            editor.putLong("end_time", System.currentTimeMillis() + Long.valueOf(data.get("remainingValidity")));
            editor.commit();
            // Port 4000 matches the accept port of the first stunnel section, so this entry points
            // at the local stunnel listener.
            storage.setServers("localhost:4000");
            storage.setStunnelServers(data.get("server_encrypted"));
            storage.setSecretKey(data.get("key"));
            invalidateKey(data.get("key"));
            broadcastAuthStatus(null, data.get("server_encrypted"),true);
        } else {
            broadcastAuthStatus(data.get("loginFailureReason"), null, false);
        }

    }

    private void broadcastUpdateServerStatus() {
        // No broadcast within two minutes (120,000 ms) of ServerUpdation.lastUpdatedTime: an
        // update 90 seconds ago returns early, one 150 seconds ago sends END.
        if (System.currentTimeMillis()-ServerUpdation.lastUpdatedTime<2*60*1000) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(SERVER_UPDATION_BY_PUSH);
        intent.setPackage(getPackageName());
        intent.putExtra(UPDATION_STATUS, SERVER_UPDATION_END);
        this.sendBroadcast(intent);
    }

    private void invalidateKey(String key) {
        Storage storage = new Storage(this);
        Bundle bundle = new Bundle();
        bundle.putString("action", "keyinvalidate");
        bundle.putString("key", key);
        bundle.putString("deviceId", storage.getDeviceId());
        // The key and device id are reported under the standard purchase event name, tagged with
        // action keyinvalidate.
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

    }

    private void broadcastAuthStatus(String message, String stunnelServers, boolean status) {
        Intent intent = new Intent();
        intent.setAction("com.mitavio.newlife");
        // Restricting the intent to this package keeps the broadcast inside the app; on success
        // the message is null, on failure the server string is null.
        intent.setPackage(getPackageName());
        intent.putExtra("auth_status_message",message);
        intent.putExtra(AUTH_SUCCESS,status);
        intent.putExtra(STUNNEL_SERVERS,stunnelServers);
        this.sendBroadcast(intent);

    }

    private boolean explicitRestart(Map<String, String> data) {
        boolean result = false;
        try {
            String restartProvided = data.get("restart");
            // Only "true" in any letter case yields true; a missing restart entry yields false.
            result = restartProvided != null ? Boolean.valueOf(restartProvided) : false;
        } catch (Throwable t) {

        }
        return result;
    }

    private boolean handleUpdation(Map<String, String> data) {

        try {
            // A missing or non-numeric value throws, is caught and returns false without storing
            // anything; "6090" is stored and returns true, "6086" is stored and returns false, the
            // threshold matching Configuration's default.
            long mandatoryVersion = Long.valueOf(data.get(Configuration.LAST_MANDATORY_VERSION));
            Storage storage = new Storage(this);
            storage.setMandatoryVersion(mandatoryVersion);
            if(mandatoryVersion > 6086){
                return true;
            }
        }catch(Throwable t){

        }
        return false;

    }


    public static void stopVpn(Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Binding is asynchronous: the callback stops the VPN through the service interface and
        // then unbinds itself.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder service) {

                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    } catch (NullPointerException ne) {
                        Toast.makeText(context, "No Rebirth required", Toast.LENGTH_SHORT).show();
                    }
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, Context.BIND_AUTO_CREATE);
        try {
            // Blocks the calling thread for 5000 ms after requesting the bind; triggerRebirth
            // exits the process as soon as this returns.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static void triggerRebirth(Context context) {
        stopVpn(context);
        // exit(0) terminates the whole process, so nothing after this call runs.
        Runtime.getRuntime().exit(0);
    }

    public static void removeProfile(Context context) {

        Collection<VpnProfile> vpnProfiles = ProfileManager.getInstance(context).getProfiles();

        if (vpnProfiles == null) {
            return;
        }

        // Walks a snapshot so removing profiles does not change the collection the loop is
        // iterating.
        ArrayList<VpnProfile> vpnProfilesCopy = new ArrayList<VpnProfile>(vpnProfiles);
        for (VpnProfile profile : vpnProfilesCopy) {
            ProfileManager.getInstance(context).removeProfile(context, profile);
        }

    }
}

/*
 * Drives the main connect screen of the VPN client. onCreate wires up remote config, buttons, two
 * broadcast receivers and a VpnStatus state listener, and statusUpdation maps each state that
 * listener reports onto the connect button, a status line and currentStatus. A tap on the button
 * does one of two things, depending on currentStatus. It either fetches remote config, stores the
 * chosen server list and settings in Storage and starts LaunchVPN with a selected profile, or it
 * opens DisconnectVPN. Two checkboxes, open only to pro users, swap which server list is stored
 * and relaunch an active tunnel. The last created instance is kept in a static field so
 * stopButtonTriggered can reset the screen from outside.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.ads.InterstitialAdService;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Overlay;
import com.mitavio.helper.Utils;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.proxy.ProxyServer;
import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.views.SliderNotificationManager;

import java.util.Collection;

/**
 * Acts as both the VpnStatus state listener and the remote config listener for the screen, and
 * onDestroy removes it from both.
 */
public class ExecutorActivity extends Activity implements VpnStatus.StateListener, RemoteConfigListener {
    /**
     * Starts as DISCONNECTED, so the first tap on the connect button starts a connection; after
     * that only statusUpdation assigns it.
     */
    private STATUS currentStatus = STATUS.DISCONNECTED;

    enum STATUS {DISCONNECTED, CONNECTED, CONNECTING }

    /**
     * Set in onCreate so the static stopButtonTriggered can reach the screen; that method returns
     * early while it is null.
     */
    private static ExecutorActivity executorActivity;
    private static int GREEN = Color.parseColor("#42f468");
    private static int YELLOW = Color.parseColor("#f9e902");
    /**
     * Static flags read by startVpn to pick which server list to store. Checking either box
     * unchecks the other, and that box's listener clears its own flag.
     */
    private static boolean hotstarEnabled = false;
    private static boolean netflixUsEnabled = false;
    static int adLoadRetryCount = 0;
    CheckBox hotstar;
    CheckBox cbNetflixUS;
    /**
     * Kept as fields so onDestroy can unregister the same receiver instances that were registered.
     */
    BroadcastReceiver vpnStatusReceiver;
    BroadcastReceiver internetStatusReceiver;
    Activity mActivity;
    private static Storage storage;
    private InterstitialAdService adService;
    /**
     * Last ConnectionStatus passed to updateState or forced by stopButtonTriggered. It stays null
     * until the first state arrives, and onResume skips its replay until then.
     */
    private ConnectionStatus currentLevel;
    private int oldButtonColor = 0;
    TextView tvServerTag;
    SliderNotificationManager sliderNotificationManager;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * reply.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 686;
    final static int AD_LOAD_RETRY_LIMIT = 3;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        // storage is static and replaced by each new instance; isProUser, the button and the
        // status logic all read it through this field.
        storage = new Storage(this);
        mActivity = this;
        adService = new InterstitialAdService(this);
        setupRemoteConfig();
        setServerTag();
        setupButton();
        setupLog();
        setupVpnStatusReceiver();
        setInternetStatusReceiver();
        setupSupport();
        setupHotstar();
        setupNetflixUS();
        initializeProfile();
        // From here on updateState may be called, and it posts statusUpdation to the UI thread.
        VpnStatus.addStateListener(this);
        executorActivity = this;
        getCountry(mActivity);
        setUpNotificationShutter();
        checkMandatoryUpdate();
        // Clears any flag left from an earlier session, so a LEVEL_NOTCONNECTED arriving now shows
        // "Not connected" rather than taking the CONNECTING branch.
        storage.setUserTriggeredConnection(false);
    }

    private void setInternetStatusReceiver() {
        internetStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as false, so it is logged like a reported loss; a true
                // value does nothing.
                boolean internetAccess = intent.getBooleanExtra(Utils.INTERNET_STATUS, false);
                if (!internetAccess) {
                    VpnStatus.logWarning("MITAVIO_LOG: no internet after connected VPN");
                    Crashlytics.log(Log.DEBUG,"NO_INTERNET","MITAVIO-LOG: no internet after connected VPN");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.BROADCAST_INTERNET_STATUS);
        registerReceiver(internetStatusReceiver, intentFilter);
    }

    private void checkMandatoryUpdate(){
        // Runs from onCreate and from each onResume, so the mandatory update screen can open again
        // every time the screen returns while the check still asks for it.
        if(Utils.requireForceUpdate(storage.getMandatoryVersion())){
            Intent intent = new Intent(mActivity,InAppUpdateActivity.class);
            intent.putExtra(InAppUpdateActivity.MANDATORY_UPDATE,true);
            startActivity(intent);
        }
    }

    private void setupVpnStatusReceiver() {
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Writes to the same status view as statusUpdation, so whichever of the broadcast
                // or the state update arrives last is what the user sees.
                String vpnStatus = intent.getStringExtra(Utils.VPN_STATUS);
                TextView vpnStatusView = findViewById(R.id.vpnstatus);
                vpnStatusView.setText(vpnStatus);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.BROADCAST_VPN_STATUS);
        registerReceiver(vpnStatusReceiver, intentFilter);
    }

    private void setUpNotificationShutter() {
        // Created here and refreshed later by setServerTag, onResume and onValueChange.
        sliderNotificationManager = new SliderNotificationManager(mActivity);
        sliderNotificationManager.updateNotification(false);
    }

    private void setupHotstar() {
        hotstar = findViewById(R.id.hotstar);
        hotstar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Basic users get the box forced back to unchecked and a message, and the listener
                // returns before any server list is written.
                if (!isProUser()) {
                    hotstar.setChecked(false);
                    Overlay overlay = new Overlay(ExecutorActivity.this);
                    overlay.setCancelable(true);
                    overlay.showMessage("This feature is not available on basic version. Please purchase Black Tunnel PRO to enable.");
                    return;
                }
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                // Applies the most recently fetched config values so the server list read below
                // reflects the latest fetch.
                remoteConfig.activateFetched();
                Storage storage = new Storage(ExecutorActivity.this);
                if (isChecked) {
                    // Unchecking the other box fires its listener first. That listener clears its
                    // flag and writes the SERVER_LIST servers, so this box's list has to be written
                    // after this call to be the one that stays.
                    if (cbNetflixUS != null) {
                        cbNetflixUS.setChecked(false);
                    }
                    hotstarEnabled = true;
                    storage.setStunnelServers(remoteConfig.getString(Configuration.HOTSTAR_SERVER_LIST));
                } else {
                    hotstarEnabled = false;
                    // Unchecking falls back to the default SERVER_LIST.
                    storage.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                }
                // Only a running tunnel is relaunched, through LaunchVPN with the last connected
                // profile; otherwise the new list waits for the next startVpn.
                if (VpnStatus.isVPNActive()) {
                    Intent intent = new Intent(ExecutorActivity.this, LaunchVPN.class);
                    intent.putExtra(LaunchVPN.EXTRA_KEY, VpnStatus.getLastConnectedVPNProfile());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Mirrors setupHotstar with NETFLIX_US_SERVER_LIST and netflixUsEnabled. Unchecking hotstar
     * first lets its listener write SERVER_LIST, and the write below then overwrites that list.
     */
    private void setupNetflixUS() {
        cbNetflixUS = findViewById(R.id.netflix_us);
        cbNetflixUS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isProUser()) {
                    cbNetflixUS.setChecked(false);
                    Overlay overlay = new Overlay(ExecutorActivity.this);
                    overlay.setCancelable(true);
                    overlay.showMessage("This feature is not available on basic version. Please purchase Black Tunnel PRO to enable.");
                    return;
                }
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activateFetched();
                Storage storage = new Storage(ExecutorActivity.this);
                if (isChecked) {
                    if (hotstar != null) {
                        hotstar.setChecked(false);
                    }
                    netflixUsEnabled = true;
                    storage.setStunnelServers(remoteConfig.getString(Configuration.NETFLIX_US_SERVER_LIST));
                } else {
                    netflixUsEnabled = false;
                    storage.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                }
                if (VpnStatus.isVPNActive()) {
                    Intent intent = new Intent(ExecutorActivity.this, LaunchVPN.class);
                    intent.putExtra(LaunchVPN.EXTRA_KEY, VpnStatus.getLastConnectedVPNProfile());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
            }
        });
    }

    private boolean isProUser() {
        return storage.isProUser();
    }


    @Override
    protected void onResume() {
        super.onResume();
        adService.show(false, null);
        TextView validity = findViewById(R.id.remaining);
        // Recomputed on every resume from MainActivity.calculateDays, so the remaining-days text
        // stays current without a restart.
        validity.setText(" Validity " + MainActivity.calculateDays(this));
        // Re-applies the last reported level so the button and currentStatus match the tunnel
        // when the screen comes back.
        if (currentLevel != null)
            statusUpdation(currentLevel);
        checkMandatoryUpdate();
        sliderNotificationManager.updateNotification(false);
    }

    /**
     * Releases what onCreate registered, so a destroyed screen hears no more states or broadcasts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeStateListener(adService);
        Configuration.removeListener(this);
        unregisterReceiver(vpnStatusReceiver);
        unregisterReceiver(internetStatusReceiver);
    }

    private void setupRemoteConfig() {
        Configuration.addListener(this);
        Configuration.initialize();
    }

    /**
     * The server icon forces a server refresh through updateProfile on each tap.
     */
    private void setupSupport() {
        ImageView server = findViewById(R.id.server);
        server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });
    }

    private void initializeProfile() {
        ProfileManager profileManager = ProfileManager.getInstance(this);
        // Fetches servers only when ProfileManager holds no profiles, either null or empty, so
        // selectProfile has something to choose from on a first launch.
        if (profileManager.getProfiles() == null || profileManager.getProfiles().isEmpty())
            updateProfile();
    }

    private void updateProfile() {
        try {
            View server = findViewById(R.id.server);
            // A disabled view receives no clicks, so further taps are ignored while this icon is
            // off and being handed to triggerServerUpdation.
            server.setEnabled(false);
            ServerUpdation serverUpdation = new ServerUpdation(this);
            serverUpdation.shouldUpdateProfile(true);
            serverUpdation.triggerServerUpdation(server);
        } catch (Throwable ta) {

        }
    }

    /**
     * Read once at creation: the log button and its label are shown and open LogWindow only when
     * the remote boolean log_enable is true. onValueChange does not call this again.
     */
    private void setupLog() {
        ImageView logButton = findViewById(R.id.support);
        TextView logButtonText = findViewById(R.id.tv_support);
        boolean logRemote = Configuration.getRemoteConfig().getBoolean("log_enable");
        if (logRemote) {
            logButton.setVisibility(View.VISIBLE);
            logButtonText.setVisibility(View.VISIBLE);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ExecutorActivity.this, LogWindow.class);
                    startActivity(intent);
                }
            });
        } else {
            logButton.setVisibility(View.GONE);
            logButtonText.setVisibility(View.GONE);
        }

    }

    private void setupButton() {
        final Button button = findViewById(R.id.connect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch depends on currentStatus, not the button text. DISCONNECTED paints
                // the button yellow at once and sets the user-triggered flag before startVpn, so
                // LEVEL_NOTCONNECTED reports during the attempt keep the button in CONNECTING. Any
                // other status clears the flag and opens DisconnectVPN with the
                // INTERSTITIAL_AD_ON_DISCONNECT remote boolean.
                if (currentStatus == STATUS.DISCONNECTED) {
                    button.setText("    Connecting    ");
                    button.setBackgroundColor(YELLOW);
                    button.setTextColor(Color.BLACK);
                    storage.setUserTriggeredConnection(true);
                    startVpn();
                } else {
                    storage.setUserTriggeredConnection(false);
                    final boolean adOnDisconnect = Configuration.getRemoteConfig().getBoolean(Configuration.INTERSTITIAL_AD_ON_DISCONNECT);
                    Intent intent = new Intent(ExecutorActivity.this, DisconnectVPN.class);
                    intent.putExtra("show_ad_on_disconnect", adOnDisconnect);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows a blocking overlay, fetches remote config and does all further work in the completion
     * callback. The callback does not inspect the task, so it stores whatever values
     * activateFetched leaves active even when the fetch failed.
     */
    private void startVpn() {
        final AlertDialog dialog = Helper.showOverlay(this, "Reloading the server", 10000);
        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activateFetched();
                Storage storage = new Storage(ExecutorActivity.this);
                // hotstarEnabled wins if both flags are set; with neither set, the default
                // SERVER_LIST is stored.
                if (hotstarEnabled)
                    storage.setStunnelServers(remoteConfig.getString(Configuration.HOTSTAR_SERVER_LIST));
                else if (netflixUsEnabled)
                    storage.setStunnelServers(remoteConfig.getString(Configuration.NETFLIX_US_SERVER_LIST));
                else
                    storage.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                // The local proxy port comes from ProxyServer.PORT, not from remote config.
                storage.setPort(String.valueOf(ProxyServer.PORT));
                storage.setSocksPort_2(remoteConfig.getString(Configuration.SOCKS_PORT_2));
                // The int cast truncates toward zero, e.g. 1500.9 is stored as 1500.
                storage.setHttpSoTimeout((int) remoteConfig.getDouble(Configuration.HTTP_SO_TIMEOUT));
                storage.setMandatoryVersion(remoteConfig.getLong(Configuration.LAST_MANDATORY_VERSION));
                storage.setProtocol(remoteConfig.getString(Configuration.PROTOCOL));
                // The overlay may already have closed by itself, so it is dismissed only while
                // still showing.
                if (dialog.isShowing())
                    dialog.dismiss();
                setServerTag();
                ProfileManager profileManager = ProfileManager.getInstance(ExecutorActivity.this);
                VpnProfile profile = selectProfile(profileManager.getProfiles());
                // With no profile to connect, the screen goes back to not connected.
                if (profile == null) {
                    // Clearing the flag first makes statusUpdation take the plain "Not connected"
                    // branch rather than the CONNECTING one.
                    storage.setUserTriggeredConnection(false);
                    Utils.runOnUi(new Handler() {
                        @Override
                        public void action() {
                            statusUpdation(ConnectionStatus.LEVEL_NOTCONNECTED);
                        }
                    });
                    return;
                }
                Intent intent = new Intent(ExecutorActivity.this, LaunchVPN.class);
                // LaunchVPN receives the profile as a UUID string under EXTRA_KEY, the same key
                // the checkbox listeners fill with the last connected profile.
                intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
            }
        });
    }

    /**
     * Resets the last selected network to 0, then returns the first profile, in the collection's
     * iteration order, whose lowercased name contains the substring chosen from the fixed carrier
     * string. It returns null when no name matches, and startVpn handles that case.
     */
    private VpnProfile selectProfile(Collection<VpnProfile> profiles) {
        storage.setLastSelectedNetwork(0);
        String carrier = "etisalat";
        String current = carrier.toLowerCase().contains("eti") ? "eti" : "du";
        for (VpnProfile profile : profiles)
            if (profile.getName().toLowerCase().contains(current))
                return profile;
        return null;

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level) {
        try {
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    statusUpdation(level);
                }
            });
        } catch (Throwable ta) {

        }
        currentLevel = level;
    }

    /**
     * Only paints the button and leaves currentStatus to the caller. Any status other than
     * CONNECTED or CONNECTING gets the default Connect look.
     */
    private void setConnectButton(STATUS status) {
        Button button = findViewById(R.id.connect);
        if (status == STATUS.CONNECTED) {
            button.setText("   Connected   ");
            button.setBackgroundColor(GREEN);
            button.setTextColor(Color.WHITE);
        } else if (status == STATUS.CONNECTING) {
            button.setText("   Connecting   ");
            button.setBackgroundColor(YELLOW);
            button.setTextColor(Color.BLACK);
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.common_google_signin_btn_text_light_default));
            button.setTextColor(Color.WHITE);
            button.setText("   Connect   ");
        }
    }

    /**
     * Static entry point that forces the screen to LEVEL_NOTCONNECTED. With the user-triggered
     * flag cleared, this shows "Not connected" and sets DISCONNECTED; if the flag is still set,
     * the same call lands in the CONNECTING branch. It calls statusUpdation directly, so it
     * touches views on the caller's thread.
     */
    public static void stopButtonTriggered() {
        if (executorActivity == null)
            return;
        executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        executorActivity.statusUpdation(executorActivity.currentLevel);
    }

    /**
     * currentStatus set here decides what the connect button does. Only DISCONNECTED starts a
     * connection; CONNECTING and CONNECTED both open DisconnectVPN.
     * LEVEL_CONNECTING_NO_SERVER_REPLY_YET changes the button but leaves currentStatus as it was.
     */
    private void statusUpdation(final ConnectionStatus level) {
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            setConnectButton(STATUS.CONNECTED);
            final TextView vpnStatusView = findViewById(R.id.vpnstatus);
            vpnStatusView.setText("Connected successfully.");
            currentStatus = STATUS.CONNECTED;
            // Every LEVEL_CONNECTED report starts a new internet check using the remote
            // INTERNET_CHECK_SAMPLE_FILES value.
            new Utils().checkInternetAccess(mActivity, Configuration.getRemoteConfig().getString(Configuration.INTERNET_CHECK_SAMPLE_FILES));
        } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
            setConnectButton(STATUS.DISCONNECTED);
            TextView vpnStatusView = findViewById(R.id.vpnstatus);
            vpnStatusView.setText("NO INTERNT. Please check your intenet connection");
            currentStatus = STATUS.DISCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED && storage.isUserTriggeredConnection()) {
            setConnectButton(STATUS.CONNECTING);
            TextView vpnStatusView = findViewById(R.id.vpnstatus);
            vpnStatusView.setText("STATUS: " + level.toString());
            currentStatus = STATUS.CONNECTING;
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            setConnectButton(STATUS.DISCONNECTED);
            TextView vpnStatusView = findViewById(R.id.vpnstatus);
            vpnStatusView.setText("Not connected to the server");
            currentStatus = STATUS.DISCONNECTED;
            setConnectButton(STATUS.DISCONNECTED);
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            setConnectButton(STATUS.CONNECTING);
        } else {
            setConnectButton(STATUS.CONNECTING);
            TextView vpnStatusView = findViewById(R.id.vpnstatus);
            vpnStatusView.setText("STATUS: " + level.toString());
            currentStatus = STATUS.CONNECTING;

        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
        System.out.println("connected triggered");
    }

    @Override
    public void onValueChange() {

        setServerTag();
        sliderNotificationManager.updateNotification(false);
        storage.setMandatoryVersion(Configuration.remoteConfig.getLong(Configuration.LAST_MANDATORY_VERSION));
    }

    /**
     * Does nothing until Configuration.remoteConfig exists. Otherwise it posts a UI update that
     * decodes the SERVER_TAG value with Helper.doubleDecoder, refreshes the slider and stores
     * PAD_PROXY_PORT in Storage.
     */
    private void setServerTag() {
        tvServerTag = findViewById(R.id.tv_server_tag);
        TextView tvAppVersion = findViewById(R.id.tv_app_version);
        if (Configuration.remoteConfig != null) {
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    tvServerTag.setText(Helper.doubleDecoder(Configuration.remoteConfig.getString(Configuration.SERVER_TAG)));
                    sliderNotificationManager.updateNotification(false);
                    storage.setPadProxyPort(Configuration.remoteConfig.getLong(Configuration.PAD_PROXY_PORT));
                    tvAppVersion.setText(String.valueOf(6086));
                }
            });
        }

    }

    private void getCountry(Activity activity) {
        // On API 23 and up, the country code is set at once only if coarse location is already
        // granted; otherwise the permission is requested and the work moves to
        // onRequestPermissionsResult. Below 23, permissions are granted at install, so it is set
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else
                Utils.setCurrentCountryCode(activity);
        } else
            Utils.setCurrentCountryCode(activity);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // An empty grantResults, which Android delivers when the request is cancelled,
                // counts as denied: the stored country code becomes NOT_SET and a toast asks for
                // the permission. Other request codes are ignored.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.setCurrentCountryCode(mActivity);
                } else {
                    storage.setCurrentCountryCode("NOT_SET");
                    Toast.makeText(mActivity, "Please grant permission to access location for better performance", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}

/*
 * Holds the Remote Config keys used across the app with their built-in defaults, and owns one
 * shared FirebaseRemoteConfig instance. initialize fills the default map, installs it and starts
 * an asynchronous fetch; on success the fetched values are activated and every registered
 * RemoteConfigListener is notified, while a failure is only logged. getRemoteConfig calls
 * initialize lazily, so callers can use it without prior setup. Listeners sit in a copy-on-write
 * list, so adding or removing one during a notification loop does not disturb that loop.
 */
package de.blinkt.openvpn;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.migration.RemoteConfigListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Configuration {
    public static final String SERVER_LIST = "podi_v2";
    public static final String NETFLIX_US_SERVER_LIST = "vala_cinema_crest_v2";
    public static final String HOTSTAR_SERVER_LIST = "choodan_tharam_crest_v2";
    public static final String SERVER_TAG = "podi_vila_v2";
    public static final String BOGUS_PARAM = "bogus_param";
    public static final String PORT = "port";
    public static final String PROTOCOL = "kireedam_chattam_v2";
    public final static String LAST_MANDATORY_VERSION = "kireedam_mandatory_version";
    public static final String INTERNET_CHECK_SAMPLE_FILES = "internet_check_sample_files";
    public static FirebaseRemoteConfig remoteConfig;
    public static final String SLIDER_NOTIFICATIONS = "slider_notifications";
    public static final String AD_SHOW_TIMEOUT = "tree_ad_show_timeout";
    public static final String AD_TIME_OUT = "tree_ad_timeout";
    public final static String PAD_PROXY_PORT = "crest_proxy_port";

    public static String INTERSTITIAL_AD_ON_CONNECT = "tree_int_GAD_on_connect";
    public static String INTERSTITIAL_AD_ON_DISCONNECT = "tree_int_GAD_on_disonnect";

    public static String VERIFY_URL = "s4_verifyUrl";

    public static String APP_URL = "https://play.google.com/store/apps/details?id=com.secure.crestvpn";

    public static String VERSION = "2.0";

    public static String RESELLER="Acme";
    public static Integer PROFILE_VERSION = 39;
    public static String SOCKS_PORT_2 = "socks_port2_crest";

    public static String HTTP_SO_TIMEOUT = "http_remote_so_timeout";



    /**
     * Guards initialize so the defaults and the fetch run once per process; it is set only after
     * the fetch has been started.
     */
    private static boolean isInitialized = false;

    private static Map<String, Object> defaultMap = new HashMap<>();

    private static Collection<RemoteConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static void initialize() {
        if (!isInitialized) {
            initializeMap();
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(defaultMap);
            // remoteConfig must be assigned before this call, because fetchConfig goes through
            // getRemoteConfig, which would call initialize again while the field was still null
            // and isInitialized still false.
            fetchConfig(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("vpn","fetching successful");
                        // Fetched values become visible only after activation, so listeners are
                        // told afterwards and read the new values.
                        remoteConfig.activateFetched();
                        for(RemoteConfigListener l : listeners){
                            l.onValueChange();
                        }
                    } else {
                        Log.d("vpn","fetching failed");
                    }
                }
            });
            isInitialized=true;

        }

    }

    public static Task fetchConfig(OnCompleteListener listener){
        // The argument is the cache expiration in seconds, 15*60 = 900, so a fetch within fifteen
        // minutes of a successful one can be served from cache; the listener runs on a new
        // single-thread executor rather than the main thread.
        return getRemoteConfig().fetch(15*60).addOnCompleteListener(Executors.newSingleThreadExecutor(), listener);

    }


    public static FirebaseRemoteConfig getRemoteConfig() {
        if(remoteConfig==null){
            initialize();
        }

        return remoteConfig;
    }

    public static void addListener(RemoteConfigListener listener){
        listeners.add(listener);
    }

    public static void removeListener(RemoteConfigListener listener){
        listeners.remove(listener);
    }


    /**
     * Value types differ by key, for example PORT holds the string "2412" while PAD_PROXY_PORT
     * holds the number 8888, so each key should be read with the matching getter.
     */
    public static void initializeMap() {
        addDefaults(LAST_MANDATORY_VERSION,6086);
        addDefaults(VERIFY_URL, "https://verify.example");
        addDefaults(SERVER_TAG, "begin");
        addDefaults(PORT,"2412");
        addDefaults(BOGUS_PARAM,"code=mode");
        addDefaults(SOCKS_PORT_2,2);

        addDefaults(PAD_PROXY_PORT, 8888);
        addDefaults(HTTP_SO_TIMEOUT,30000);

        addDefaults(PROTOCOL,"HTTP");

    }

    /**
     * A repeated key overwrites the earlier value; entries added after initialize has called
     * setDefaults do not reach Remote Config.
     */
    public static void addDefaults(String key, Object value){
        defaultMap.put(key, value);
    }


}

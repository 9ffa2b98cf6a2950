/*
 * Keeps the app's settings and connection state. Most values live in the "AUTH" shared
 * preferences, which the constructor opens once and each setter writes with a synchronous commit.
 * The stunnel server list, HTTP socket timeout, connect flag and protocol are kept instead as
 * small files in the app's files directory. The stunnel list is read from its file first; if that
 * is empty it falls back to the "stunnel" preference (or "localhost:443") and caches that value
 * back into the file. The result passes through Helper.doubleDecoder before getStunnelServers
 * splits it into shuffled host/port entries. Getters return a default when the key or file is
 * absent.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Storage {

    private static final String FCM_TOKEN = "fcm_token";
    private SharedPreferences preferences;
    private Context context;
    private static final String LOGO_TEMPLATE = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/%s.jpeg?alt=media";

    public Storage(Context context) {
        this.context = context;
        // Opens the same "AUTH" preference file that AuthMonitor reads, so the "secret_key"
        // written by setSecretKey is the key AuthMonitor verifies.
        this.preferences = context.getSharedPreferences("AUTH", Context.MODE_MULTI_PROCESS);
    }

    public long getMandatoryVersion() {
        return preferences.getLong("appVersion", 6086l);
    }

    public void setMandatoryVersion(long code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("appVersion", code);
        // commit() writes to disk before returning, and the other setters do the same; its boolean
        // success result is ignored here.
        editor.commit();
    }

    public void setCurrentServer(String ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentServer", ip);
        editor.commit();
    }

    public String getCurrentServer() {
        return preferences.getString("currentServer", "");
    }

    public void setSecretKey(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secret_key", key);
        editor.commit();
    }


    public String secretKey() {
        // Returns null, not "", when no key is stored; AuthMonitor skips verification in that
        // case.
        return preferences.getString("secret_key", null);
    }


    public void setFcmToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FCM_TOKEN, token);
        editor.commit();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setProfile(String profileName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("profile", profileName);
        editor.commit();
    }

    public void reseller(String reseller) {
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key rather than storing null makes getResellerLogo return null instead of
        // building a URL from an old reseller name.
        if (reseller == null) {
            editor.remove("reseller");
        } else {
            editor.putString("reseller", reseller);
        }
        editor.commit();
    }

    public void setIsProUser(boolean isPro) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPro", isPro);
        editor.commit();
    }

    public boolean isProUser() {
        return this.preferences.getBoolean("isPro", false);
    }

    public String getResellerLogo() {
        String reseller = this.preferences.getString("reseller", null);
        if (reseller == null) return null;
        // The reseller name fills the single %s, so "acme" gives a path ending in
        // "acme.jpeg?alt=media".
        return String.format(LOGO_TEMPLATE, reseller);
    }

    public void setServers(String servers) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("servers", servers);
        editor.commit();
    }

    public void setDeviceId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", id);
        editor.commit();
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    public void setStunnelServers(String servers) {
        // Stored only in the file; this class reads the "stunnel" preference as a fallback but
        // never writes it.
        writeStunnelToFile(servers);
    }


    public List<Server> getStunnelServers() {
        String server = readStunnelFromFile();
        List<Server> serverList = new ArrayList<>();
        // For "a:443, b:8443" each entry is trimmed and split on ':' into two servers; entries
        // without exactly one colon, such as "host" or "::1:443", are dropped, so an empty string
        // yields an empty list.
        String[] array = server.split(",");
        for (String host_and_port : array) {
            String[] h_p = host_and_port.trim().split(":");
            if (h_p.length == 2) {
                Server stunnelServer = new Server(h_p[0], h_p[1]);
                serverList.add(stunnelServer);
            }
        }
        // Order is randomized on every call, so the list order carries no meaning.
        Collections.shuffle(serverList);
        return serverList;
    }

    private void writeStunnelToFile(String body) {
        ContextWrapper cw = new ContextWrapper(context);
        File file = new File(cw.getFilesDir(), "stunnel_server");
        try {
            // FileOutputStream without the append flag replaces the previous contents; any I/O
            // failure is rethrown as an unchecked RuntimeException.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(body);
            outputStreamWriter.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String readStunnelFromFile() {
        String servers = null;
        try {
            servers = readRawStunnel();
            // A missing file (null) and whitespace-only content both lead to the fallback.
            if (servers == null || "".equals(servers.trim())) {
                // Fall back to the value kept in preferences and cache it in the file
                servers = preferences.getString("stunnel", "localhost:443");
                writeStunnelToFile(servers);
            }
            // Helper.doubleDecoder is applied to both the file content and the fallback value,
            // including the "localhost:443" default.
            return Helper.doubleDecoder(servers);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public void setPort(String port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("port", port);
        editor.commit();
    }

    public String getPort() {
        return this.preferences.getString("port", "0");
    }

    private String readRawStunnel() throws FileNotFoundException {

        final ContextWrapper cw = new ContextWrapper(context);
        final File file = new File(cw.getFilesDir(), "stunnel_server");

        // A missing file gives null, which readStunnelFromFile treats the same as empty content.
        if (!file.exists()) {
            return null;
        }

        final Scanner scan = new Scanner(new FileInputStream(file));

        final StringBuilder builder = new StringBuilder();
        while (scan.hasNextLine()) {
            // nextLine() drops line terminators, so a file holding "a:1" and "b:2" on separate
            // lines is read as "a:1b:2".
            builder.append(scan.nextLine());
        }
        scan.close();
        return builder.toString();
    }

    /**
     * Reads the comma list saved by setServers in preferences; unlike getStunnelServers it neither
     * trims nor checks length, so each entry must contain a colon or h_p[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    @Deprecated
    public List<Server> getServers() {

        String serversString = this.preferences.getString("servers", "localhost:443");
        List<Server> servers = new ArrayList<>();
        String[] array = serversString.split(",");
        for (String s : array) {
            String[] h_p = s.split(":");
            Server server = new Server(h_p[0], h_p[1]);
            servers.add(server);
        }
        Collections.shuffle(servers);
        return servers;
    }

    public void setLastSelectedNetwork(int network) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastSelectedNetwork", network);
        editor.commit();
    }

    public int getLastSelectedNetwork() {
        return this.preferences.getInt("lastSelectedNetwork", 0);
    }

    public void setLastAdShownTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_ad_shown_time", time);
        editor.commit();
    }

    public long getLastAdShownTime() {
        return this.preferences.getLong("last_ad_shown_time", 0l);
    }

    public void setLastSuccessfulKeyAuth(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_successful_key_auth", time);
        editor.commit();
    }

    public long getLastSuccessfulKeyAuth() {
        return this.preferences.getLong("last_successful_key_auth", 0l);
    }

    public void setSocksPort_2(String socksPort) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("socks_port_2", socksPort);
        editor.commit();
    }

    public String getSocksPort_2() {
        return this.preferences.getString("socks_port_2", "6");
    }

    public void setLastNotificationHash(String hash) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_notification_hash", hash);
        editor.commit();
    }

    public String getLastNotificationHash() {
        return this.preferences.getString("last_notification_hash", "not_defined");
    }


    public void setCurrentCountryCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_country_code", code);
        editor.commit();
    }

    public String getCurrentCountryCode() {
        return this.preferences.getString("current_country_code", "NONE");
    }

    public void setPadProxyPort(Long port) {
        SharedPreferences.Editor editor = preferences.edit();
        // putLong takes a primitive, so the Long is unboxed and a null port throws
        // NullPointerException.
        editor.putLong("pad_proxy_port", port);
        editor.commit();
    }

    public Long getPadProxyPort() {
        return this.preferences.getLong("pad_proxy_port", 8888l);
    }

    public int getHttpSoTimeout() {
        String timeout = this.readKeyFromFile(Configuration.HTTP_SO_TIMEOUT);
        if (timeout == null || timeout.isEmpty()) {
            // Falls back to 30000 ms when the file is missing (readKeyFromFile returns "") or
            // empty; non-numeric contents make parseInt throw NumberFormatException.
            return 30000;
        }
        return Integer.parseInt(timeout);
    }

    public void setHttpSoTimeout(int time) {
        // The timeout is kept as decimal text in a file named by Configuration.HTTP_SO_TIMEOUT
        // inside the files directory.
        this.writeKeysToFile(Configuration.HTTP_SO_TIMEOUT, String.valueOf(time));
    }

    private void writeKeysToFile(String fileName, String body) {
        ContextWrapper cw = new ContextWrapper(context);
        Helper.writeStringToFile(body, new File(cw.getFilesDir(), fileName));
    }

    // Returns an empty string when the file does not exist
    private String readKeyFromFile(String name) {
        ContextWrapper cw = new ContextWrapper(context);
        File file = new File(cw.getFilesDir(), name);
        if (!file.exists()) {
            return "";
        }
        try {
            // The existence check just above makes FileNotFoundException unlikely; if it still
            // occurs it is rethrown unchecked.
            return Helper.readStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void setUserTriggeredConnection(Boolean connect) {
        this.writeKeysToFile("connect_vpn", connect.toString());
    }

    public boolean isUserTriggeredConnection() {
        // Boolean.valueOf is true only for "true" in any letter case, so a missing file ("") reads
        // as false.
        return Boolean.valueOf(this.readKeyFromFile("connect_vpn"));
    }

    public void setProtocol(String protocol) {
        this.writeKeysToFile("kireedam_chattam_v2", protocol);
    }

    public String getProtocol() {
        // A missing file gives "" rather than null; the value is upper-cased, so a stored "tcp"
        // reads back as "TCP".
        return this.readKeyFromFile("kireedam_chattam_v2").toUpperCase();
    }
}

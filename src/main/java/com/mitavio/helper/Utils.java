/*
 * Static helpers for the VPN client. They remove or launch stored OpenVPN profiles, stop the
 * service through its binder, and broadcast VPN and internet status under the action and extra
 * names defined here. They also cache the FCM token and the device country code in Storage, read
 * an HTTP body as one string, and mask server addresses. A further group handles a byte stream:
 * Base64 frames ended by four 0x9d bytes, length-prefixed hosts, two-byte ports and header blocks
 * ended by a blank line. checkInternetAccess alone needs an instance.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.kempa.IinternetConnectivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Utils {

    public static final String BROADCAST_VPN_STATUS = "broadcast_vpn_status";
    public static final String BROADCAST_INTERNET_STATUS = "broadcast_internet_status";

    public static final String VPN_STATUS = "vpn_status";
    public static final String INTERNET_STATUS = "internet_status";

    public static void removeProfile(Context activity) {

        Collection<VpnProfile> allProfiles = ProfileManager.getInstance(activity).getProfiles();
        if (allProfiles == null) {
            return;
        }

        // The loop runs over a copy, so removeProfile can change the manager's own collection
        // without disturbing the iteration.
        ArrayList<VpnProfile> profilesList = new ArrayList<>(allProfiles);
        for (VpnProfile profile : profilesList) {
            ProfileManager.getInstance(activity).removeProfile(activity, profile);

        }
    }

    public static void stopVpn(Context context) {

        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Stopping works through a bind: once the service connects, its internal binder is asked
        // to stop the VPN, and then the connection is released.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IOpenVPNServiceInternal mService =  IOpenVPNServiceInternal.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

        try {
            // bindService returns at once and the callback arrives later on the main thread. The
            // five-second sleep blocks the caller, and if the caller is the main thread, that
            // callback cannot run until the sleep ends.
            Thread.sleep(5000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * The key string's bytes are fitted to 16 bytes by CipherManager, and any decryption failure
     * gives null.
     */
    public static String decode(String key, String message) {
        CipherManager cipherManager = new CipherManager(key.getBytes());
        return cipherManager.decrypt(message);
    }

    public static String readFromServer(String textURL) throws IOException {

        String response;
        URL url = new URL(textURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Connection", "close");
        // Only the connect phase has a 10-second limit; reading the response has no timeout set
        // here.
        urlConnection.setConnectTimeout(10 * 1000);

        final int TAG_MY_TRAFFIC = 0xF00D;
        // Tags this thread's socket traffic so that TrafficStats can attribute it.
        TrafficStats.setThreadStatsTag(TAG_MY_TRAFFIC);

        InputStream inputStream;
        int status = urlConnection.getResponseCode();

        // Statuses of 300 and above read the error body, so a 404 returns its error text as the
        // response instead of throwing.
        if (status < 300)
            inputStream = urlConnection.getInputStream();
        else
            inputStream = urlConnection.getErrorStream();
        // An error status with no body has no error stream.
        response = inputStream == null ? "" : readStream(inputStream);

        return response;
    }

    /**
     * Posts the callback's action to the main looper, so it runs later on the UI thread even when
     * called from the UI thread.
     */
    public static void runOnUi(Handler runnable) {

        android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                runnable.action();
            }
        });
    }

    /**
     * Lines are joined with no separator, so a body of "a\nb" becomes "ab".
     */
    private static String readStream(InputStream is) {
        Scanner s = new Scanner(is);

        StringBuilder sb = new StringBuilder();
        while (s.hasNextLine()) {
            sb.append(s.nextLine());
        }
        s.close();
        return sb.toString();
    }

    public static String maskIPForDisplay(String serverIp) {

        serverIp = serverIp.replace("http://", "");
        String[] tokens = serverIp.split("\\.");
        String modifiedServerIp = "";
        for (int t = 0; t < tokens.length; t++) {
            String token = tokens[t];
            if (t != tokens.length - 1) {
                String temp = "";
                for (int i = 0; i < token.length(); i++) {
                    temp += "x";
                }
                modifiedServerIp = modifiedServerIp + temp + ".";
            } else modifiedServerIp = modifiedServerIp + token;
        }
        return ("http://" + modifiedServerIp);
    }

    public static void fetchFCMToken(Context context) {
        Storage storage = new Storage(context);
        String token = storage.getFcmToken();
        // A token is requested only when none is cached. The request is asynchronous, the token is
        // stored only on success, and failures are silently ignored.
        if (token == null || "".equals(token)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    storage.setFcmToken(token);
                }
            });
        }
    }

    /**
     * Reads a signed byte as unsigned: -1 gives 255 and 100 stays 100.
     */
    public static int byte2int(byte b) {
        return b < 0 ? b + 256 : b;
    }

    public static InetAddress calcInetAddress(byte[] addr) {

        if (addr[0] <= 0) throw new RuntimeException("invalid ip");
        String ip = "";
        for (int i = 1; i <= addr[0]; i++)
            ip += (char) addr[i];
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new RuntimeException("invalid ip");
        }
    }

    /**
     * Big-endian port: high 0x1F and low (byte)0x90 give 31 * 256 + 144 = 8080.
     */
    public static int calcPort(byte high, byte low) {
        return (byte2int(high) << 8) | byte2int(low);
    }

    /**
     * At end of stream, read returns -1, which becomes (byte)-1, the same value as a data byte of
     * 0xFF.
     */
    public static byte readByte(InputStream stream) {

        byte b ;
        try {
            b = (byte)stream.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b;
    }

    public static void writeByte(OutputStream stream, byte[] data) {

        try {
            stream.write(data, 0 , data.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends four 0x9d bytes after the Base64 text as an end marker. 0x9d is not a Base64
     * character, so the marker cannot appear inside the encoded part. With flag 0, Android's
     * Base64 also adds line breaks.
     */
    public static byte[] encode(byte[] data, int offset) {

        byte b[] = Base64.encode(data, 0);

        byte r[] = new byte[b.length + 4];

        for (int i = 0; i < b.length; i++)
        {
            r[i] = b[i];
        }
        r[b.length] = (byte) 0x9d;
        r[b.length + 1] = (byte) 0x9d;
        r[b.length + 2] = (byte) 0x9d;
        r[b.length + 3] = (byte) 0x9d;

        return r;
    }

    /**
     * Decodes only what comes before the first run of four 0x9d bytes. If there is no marker, or
     * the input is shorter than four bytes, eofIndex stays 0 and nothing is decoded. Malformed
     * Base64 gives null.
     */
    public static byte[] decode(byte[] data) {

        int eofIndex = 0;
        for (int i =0 ; i < data.length - 3; i++) {
            if (data[i] == (byte) 0x9d && data[i + 1] == (byte) 0x9d  && data[i + 2] == (byte) 0x9d  && data[i + 3] == (byte) 0x9d) {
                eofIndex = i;
                break;
            }
        }
        System.out.println("decoding at " + eofIndex);
        byte[] r =new byte[eofIndex];
        for (int i = 0; i < eofIndex; i++) {
            r[i] = data[i];
        }

        try {
            return Base64.decode(r, 0);

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the country code of the device's last known location through Storage. The callback is
     * tied to the activity's lifecycle, and a null location or a failed geocoder lookup only logs.
     */
    public static void setCurrentCountryCode(Activity context) {

        FusedLocationProviderClient fusedLocationClient
                 = LocationServices.getFusedLocationProviderClient(context);

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(context, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            try {
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                if (addresses != null && !addresses.isEmpty()) {
                                    Address address = addresses.get(0);
                                    String countryCode = address.getCountryCode();
                                    if (countryCode != null) {
                                        Storage storage = new Storage(context);
                                        storage.setCurrentCountryCode(countryCode);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("SLIDER", "Exception "+ex);
                                ex.printStackTrace();
                            }
                        }
                        else Log.d("SLIDER", "Last known location is null");
                    }
                });
    }

    public static void broadcastVPNStatus(Context context, String status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_VPN_STATUS);
        intent.putExtra(VPN_STATUS, status);
        context.sendBroadcast(intent);
    }

    /**
     * Consumes bytes until a blank line, either a bare "\n" or "\r\n". With "A: b\r\n\r\n", the
     * first "\n" resets len from 5 to 0, then "\r" sets len to 1, and the next "\n" returns. Bytes
     * past 1024 in a line are dropped. Ending the stream before the blank line throws
     * EOFException.
     */
    public static void readHeaders(InputStream stream) throws IOException {

        byte buff[] = new byte[1024];
        int len = 0;
        while (true) {
            int read = stream.read();
            if (read == -1) throw new EOFException("stream ended before the blank line");
            byte b = (byte) read;
            if (b == '\n') {
                if ((len == 0) || ((len == 1) && buff[0] == '\r')) {
                    return;
                }
                len=0;
            }
            else if (len < buff.length) {
                buff[len++] = b;
            }
        }
    }

    public static void startVPN(Context context) {

        ProfileManager pm = ProfileManager.getInstance(context);
        // Connects the first profile in the manager's iteration order; with no profiles, nothing
        // is launched.
        VpnProfile profileToConnect = pm.getProfiles().isEmpty() ? null : pm.getProfiles().iterator().next();

        if (profileToConnect != null) {
            Intent intent = new Intent(context, LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, profileToConnect.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            context.startActivity(intent);
        }
    }

    public static boolean requireForceUpdate(Long currentVersion) {

        // Compares against a fixed build number; a null version throws NullPointerException on
        // unboxing.
        return currentVersion > 6086;
    }

    /**
     * Builds a nine-character host from 24 lowercase letters, leaving out x and y. nextFloat is
     * below 1, so index ranges from 0 to 23.
     */
    public static String getRandomHost() {

        StringBuilder sb = new StringBuilder();
        String alphabet = "abcdefghijklmnopqrstuvwz";
        Random random = new Random();
        while (sb.length() < 9) { // length of the random string.
            int index = (int) (random.nextFloat() * alphabet.length());
            sb.append(alphabet.charAt(index));
        }
        return sb.toString();
    }

    public static String getRandomLength(int min, int max) {
        // The range is inclusive: min 5 and max 10 give 5 plus floor(r * 6), which is 5 to 10.
        int randomLength = min + (int)(Math.random()*((max - min) + 1));
        return String.valueOf(randomLength);
    }

    /**
     * startService keeps InternetConnectivity running after this connection unbinds. isOnline is
     * called once on connect, and its result is not read here.
     */
    public void checkInternetAccess(Activity activity, String sampleFiles) {

        ServiceConnection connection = new ServiceConnection()
        {
            IinternetConnectivity internetConnectivity;
            boolean isBound = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                internetConnectivity = IinternetConnectivity.Stub.asInterface(service);
                isBound = true;

                try {
                    internetConnectivity.isOnline(sampleFiles);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isBound = false;
            }
        };

        Intent intent = new Intent(activity, InternetConnectivity.class);
        activity.startService(intent);
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the boolean under INTERNET_STATUS with action BROADCAST_INTERNET_STATUS, mirroring
     * broadcastVPNStatus.
     */
    public static void broadCastInternetStatus(Context context, boolean status) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_INTERNET_STATUS);
        broadcast.putExtra(INTERNET_STATUS, status);
        context.sendBroadcast(broadcast);
    }
}

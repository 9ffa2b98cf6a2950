package com.mitavio.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.kempa.IinternetConnectivity;

/**
 * Checks internet access by reading the comma-separated sample file URLs off the main thread,
 * then broadcasts the result: true when one of them answered.
 */
public class InternetConnectivity extends Service {

    private final IinternetConnectivity.Stub binder = new IinternetConnectivity.Stub() {
        @Override
        public void isOnline(final String sampleFiles) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean online = false;
                    for (String sampleFile : String.valueOf(sampleFiles).split(",")) {
                        try {
                            Utils.readFromServer(sampleFile.trim());
                            online = true;
                            break;
                        } catch (Exception unanswered) {
                            // the next sample file is tried
                        }
                    }
                    Utils.broadCastInternetStatus(InternetConnectivity.this, online);
                }
            }).start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

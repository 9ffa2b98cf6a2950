package de.blinkt.openvpn.views;

import android.app.Activity;

import com.mitavio.helper.Overlay;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

/**
 * Shows the remote config slider_notifications text once for each new text.
 */
public class SliderNotificationManager {

    private Activity activity;

    public SliderNotificationManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * An empty text shows nothing; force shows the text even when it was shown before.
     */
    public void updateNotification(boolean force) {
        String text = Configuration.getRemoteConfig().getString(Configuration.SLIDER_NOTIFICATIONS);
        if (text == null || text.isEmpty()) {
            return;
        }
        Storage storage = new Storage(activity);
        String hash = String.valueOf(text.hashCode());
        if (force || !hash.equals(storage.getLastNotificationHash())) {
            storage.setLastNotificationHash(hash);
            Overlay overlay = new Overlay(activity);
            overlay.setCancelable(true);
            overlay.showMessage(text);
        }
    }
}

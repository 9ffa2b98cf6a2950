package de.blinkt.openvpn.activities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The key's authentication state, kept in the "AUTH" preferences by LoginActivity and the push
 * service.
 */
public class MainActivity {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Authenticated only while is_authenticated is set and end_time is still ahead.
     */
    public static boolean authenticated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_authenticated", false)
                && preferences.getLong("end_time", 0) > System.currentTimeMillis();
    }

    /**
     * Whole days left to end_time, never below 0.
     */
    public static long calculateDays(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        long left = preferences.getLong("end_time", 0) - System.currentTimeMillis();
        return Math.max(0, left / DAY);
    }
}

/*
 * Checks which screen the launcher opens from the AUTH preferences: the login screen, started for
 * a result with code 100, unless is_authenticated is set and end_time lies in the future, in which
 * case the executor is started plainly.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private ShadowActivity.IntentForResult start(boolean authenticated, long endTime) {
        Context context = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are stored before the activity is built.
        context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putBoolean("is_authenticated", authenticated).putLong("end_time", endTime).commit();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void opensLoginUntilAuthenticatedAndUnexpired() {
        long day = 24 * 60 * 60 * 1000L;
        ShadowActivity.IntentForResult login = start(false, System.currentTimeMillis() + day);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(100, login.requestCode);

        ShadowActivity.IntentForResult executor = start(true, System.currentTimeMillis() + day);
        assertEquals(ExecutorActivity.class.getName(), executor.intent.getComponent().getClassName());
        // Robolectric records -1 for a plain startActivity, so the executor is not started for a
        // result.
        assertEquals(-1, executor.requestCode);

        // An end_time one millisecond in the past sends an authenticated user back to login.
        ShadowActivity.IntentForResult expired = start(true, System.currentTimeMillis() - 1);
        assertEquals(LoginActivity.class.getName(), expired.intent.getComponent().getClassName());
    }
}

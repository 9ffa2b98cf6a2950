// Stand-in for Play Core's update info.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final boolean available;

    AppUpdateInfo(boolean available) {
        this.available = available;
    }

    public int updateAvailability() {
        return available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    /**
     * Allows only immediate updates; Play decides this per update.
     */
    public boolean isUpdateTypeAllowed(int type) {
        return available && type == AppUpdateType.IMMEDIATE;
    }
}

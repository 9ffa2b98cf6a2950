// Stand-in for the OpenVPN engine's profile store: profiles kept by UUID in preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class ProfileManager {

    private final SharedPreferences profiles;

    private ProfileManager(Context context) {
        profiles = context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    /**
     * This stub builds a fresh object on each call, unlike the engine, which keeps a single shared
     * instance.
     */
    public static ProfileManager getInstance(Context context) {
        return new ProfileManager(context);
    }

    public Collection<VpnProfile> getProfiles() {
        Collection<VpnProfile> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : profiles.getAll().entrySet()) {
            // This stub stores only the name under each UUID, while the engine stores whole
            // profiles with their settings.
            list.add(new VpnProfile(String.valueOf(entry.getValue()), UUID.fromString(entry.getKey())));
        }
        return list;
    }

    public void addProfile(VpnProfile profile) {
        profiles.edit().putString(profile.getUUID().toString(), profile.getName()).commit();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.edit().remove(profile.getUUID().toString()).commit();
    }

    public static VpnProfile get(Context context, String uuid) {
        String name = new ProfileManager(context).profiles.getString(String.valueOf(uuid), null);
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}

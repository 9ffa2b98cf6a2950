// Stand-in for the OpenVPN engine's profile: a name and a UUID.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    private final String name;
    private final UUID uuid;

    public VpnProfile(String name) {
        this(name, UUID.randomUUID());
    }

    public VpnProfile(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }
}

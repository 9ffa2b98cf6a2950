// Stand-in for the OpenVPN engine's native helpers. The native decoder is not rebuilt: the value
// comes back unchanged.
package de.blinkt.openvpn.core;

public class NativeUtils {

    public static String getServer(String value) {
        return value;
    }
}

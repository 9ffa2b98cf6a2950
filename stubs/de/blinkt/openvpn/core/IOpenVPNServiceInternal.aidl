// Stand-in for the OpenVPN engine's internal service interface: only the call the app makes.
package de.blinkt.openvpn.core;

interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
}

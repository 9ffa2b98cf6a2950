package de.blinkt.openvpn.kempa;

interface IinternetConnectivity {
    void isOnline(String sampleFiles);
}

/*
 * Holds one host and port, both as strings, as parsed from a stunnel server list.
 */
package de.blinkt.openvpn;

public class Server {
    public String host;
    public String port;

    public Server(String host, String port) {
        this.host = host;
        this.port = port;
    }
}

package com.mitavio.proxy;

public class ProxyServer {

    // The local proxy port; the "port" default in Configuration has the same value.
    public static final int PORT = 2412;
}

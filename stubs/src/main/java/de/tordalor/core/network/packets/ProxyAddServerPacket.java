package de.tordalor.core.network.packets;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PROXY_ADD_SERVER, a backend server to register.
 */
@Value
public class ProxyAddServerPacket implements Serializable {
    String name;
    String address;
    int port;
    boolean fallback;
}

package de.tordalor.core.network.packets;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PROXY_REMOVE_SERVER, a backend server to unregister.
 */
@Value
public class ProxyRemoveServerPacket implements Serializable {
    String name;
}

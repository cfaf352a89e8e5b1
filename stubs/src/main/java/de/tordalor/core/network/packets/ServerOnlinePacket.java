package de.tordalor.core.network.packets;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: SERVER_ONLINE, a proxy announces itself.
 */
@Value
public class ServerOnlinePacket implements Serializable {
    String name;
    String token;
}

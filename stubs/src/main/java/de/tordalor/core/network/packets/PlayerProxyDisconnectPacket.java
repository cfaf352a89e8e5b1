package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_QUIT, a player left the proxy.
 */
@Value
public class PlayerProxyDisconnectPacket implements Serializable {
    UUID uuid;
}

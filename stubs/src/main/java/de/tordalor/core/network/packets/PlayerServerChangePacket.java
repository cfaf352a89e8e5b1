package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_SERVER_CHANGE, a player moved to another server.
 */
@Value
public class PlayerServerChangePacket implements Serializable {
    UUID uuid;
    String serverName;
}

package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_CHANGE_SERVER, a player to move.
 */
@Value
public class PlayerChangeServerPacket implements Serializable {
    UUID uuid;
    String serverName;
}

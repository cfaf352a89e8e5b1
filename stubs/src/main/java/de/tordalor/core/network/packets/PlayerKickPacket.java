package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_KICK, a player to kick with a MiniMessage text.
 */
@Value
public class PlayerKickPacket implements Serializable {
    UUID uuid;
    String message;
}

package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_SEND_MESSAGE, a message as component JSON.
 */
@Value
public class PlayerMessagePacket implements Serializable {
    UUID uuid;
    String message;
}

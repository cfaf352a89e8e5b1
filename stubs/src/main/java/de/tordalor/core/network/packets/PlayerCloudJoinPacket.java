package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: PLAYER_JOIN, a player joined the cloud.
 */
@Value
public class PlayerCloudJoinPacket implements Serializable {
    String name;
    UUID uuid;
    long login;
    String serverName;
    String proxyName;
}

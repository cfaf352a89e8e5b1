package de.tordalor.core.network.packets;

import java.io.Serializable;
import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: SERVER_STOP, a proxy stops.
 */
@Value
public class ServerStopPacket implements Serializable {
    String name;
    UUID key;
}

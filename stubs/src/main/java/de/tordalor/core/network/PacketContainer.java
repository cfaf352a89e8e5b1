package de.tordalor.core.network;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: what goes over the wire, a packet with its type.
 */
@Value
public class PacketContainer implements Serializable {
    PacketType packetType;
    Object packet;
}

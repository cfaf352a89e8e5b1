package de.tordalor.core.network.packets;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: API_REQUEST, a call of the cloud API.
 */
@Value
public class ApiRequestPacket implements Serializable {
    long id;
    String method;
    Object[] args;
}

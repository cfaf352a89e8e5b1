package de.tordalor.core.network.packets;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: API_RESPONSE, the answer to the request with that id.
 */
@Value
public class ApiResponsePacket implements Serializable {
    long id;
    Object result;
    Exception error;
}

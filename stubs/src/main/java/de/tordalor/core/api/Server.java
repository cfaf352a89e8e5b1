package de.tordalor.core.api;

import de.tordalor.core.server.ServerGroup;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: a running server, game server or proxy.
 */
@Value
public class Server implements Serializable {
    String name;
    ServerGroup serverGroup;
    Wrapper wrapper;
    int port;
    String state;
}

package de.tordalor.core.server;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: a group of servers started alike.
 */
@Value
public class ServerGroup implements Serializable {
    String name;
    /** The wrapper the group's servers run on, or null for any. */
    String wrapper;
    ServerType type;
    int minServers;
    int memory;
    String javaArguments;
    int maxPlayers;
}

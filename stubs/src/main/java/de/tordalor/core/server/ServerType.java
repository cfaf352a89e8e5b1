package de.tordalor.core.server;

/**
 * Stand-in for the cloud's core library: what the servers of a group are; lobbies are the
 * proxies' fallback servers.
 */
public enum ServerType {
    PROXY,
    LOBBY,
    SERVER
}

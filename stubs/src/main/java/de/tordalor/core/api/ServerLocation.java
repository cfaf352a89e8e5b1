package de.tordalor.core.api;

import java.io.Serializable;

/**
 * Stand-in for the cloud's core library: the proxy and the server a player is on.
 */
public record ServerLocation(String proxy, String server) implements Serializable {
}

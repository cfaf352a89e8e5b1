package de.tordalor.core.api.exceptions;

/**
 * Stand-in for the cloud's core library: the wrapper knows no server of that name.
 */
public class ServerNotFoundException extends RuntimeException {

    public ServerNotFoundException(String name) {
        super("No server named " + name);
    }
}

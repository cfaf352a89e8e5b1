package de.tordalor.core.api.exceptions;

/**
 * Stand-in for the cloud's core library: the wrapper knows no server group of that name.
 */
public class ServerGroupNotFoundException extends RuntimeException {

    public ServerGroupNotFoundException(String name) {
        super("No server group named " + name);
    }
}

package de.tordalor.core.api.exceptions;

/**
 * Stand-in for the cloud's core library: the wrapper knows no player of that name.
 */
public class PlayerNotFoundException extends RuntimeException {

    public PlayerNotFoundException(String name) {
        super("No player named " + name);
    }
}

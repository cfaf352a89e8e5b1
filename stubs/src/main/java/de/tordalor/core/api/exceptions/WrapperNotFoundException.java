package de.tordalor.core.api.exceptions;

/**
 * Stand-in for the cloud's core library: the wrapper knows no wrapper of that name.
 */
public class WrapperNotFoundException extends RuntimeException {

    public WrapperNotFoundException(String name) {
        super("No wrapper named " + name);
    }
}

package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for Velocity's API: the proxy's event bus.
 */
public interface EventManager {

    /** Registers the {@link Subscribe} methods of the listener. */
    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}

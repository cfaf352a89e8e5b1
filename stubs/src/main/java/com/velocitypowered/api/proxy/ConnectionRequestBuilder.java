package com.velocitypowered.api.proxy;

/**
 * Stand-in for Velocity's API: a pending move of a player to a server. Velocity's {@code connect()}
 * returns a future of the result, which the plugin does not use.
 */
public interface ConnectionRequestBuilder {

    void connect();
}

package com.velocitypowered.api.event.proxy;

/**
 * Stand-in for Velocity's API: the proxy has loaded its plugins.
 */
public final class ProxyInitializeEvent {
}

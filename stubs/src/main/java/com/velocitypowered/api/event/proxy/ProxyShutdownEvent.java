package com.velocitypowered.api.event.proxy;

/**
 * Stand-in for Velocity's API: the proxy is stopping.
 */
public final class ProxyShutdownEvent {
}

package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for Velocity's API: a server-list ping, whose answer handlers may replace.
 */
@Getter
@Setter
@AllArgsConstructor
public final class ProxyPingEvent {
    private ServerPing ping;
}

package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

import lombok.Value;

/**
 * Stand-in for Velocity's API: a player left the proxy.
 */
@Value
public class DisconnectEvent {
    Player player;
}

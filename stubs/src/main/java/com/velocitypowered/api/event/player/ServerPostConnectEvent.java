package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

import lombok.Value;

/**
 * Stand-in for Velocity's API: a player has been connected to a backend server.
 */
@Value
public class ServerPostConnectEvent {
    Player player;
}

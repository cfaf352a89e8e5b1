package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;

/**
 * Stand-in for Velocity's API: a backend server registered with the proxy.
 */
public interface RegisteredServer {

    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}

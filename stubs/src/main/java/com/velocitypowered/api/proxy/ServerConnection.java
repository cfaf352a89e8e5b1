package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * Stand-in for Velocity's API: a player's connection to the backend server they are on.
 */
public interface ServerConnection {

    ServerInfo getServerInfo();
}

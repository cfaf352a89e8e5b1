package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for Velocity's API: a player connected to the proxy.
 */
public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    /** Empty until the player is on a backend server. */
    Optional<ServerConnection> getCurrentServer();

    void disconnect(Component reason);

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}

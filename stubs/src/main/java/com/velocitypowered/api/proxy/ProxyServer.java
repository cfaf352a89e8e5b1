package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for Velocity's API: the proxy.
 */
public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    /** Fires {@code ProxyShutdownEvent} and ends the proxy. */
    void shutdown();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(UUID uuid);

    Collection<RegisteredServer> getAllServers();

    Optional<RegisteredServer> getServer(String name);

    /** Throws IllegalArgumentException when the name is registered with another address. */
    RegisteredServer registerServer(ServerInfo server);

    void unregisterServer(ServerInfo server);
}

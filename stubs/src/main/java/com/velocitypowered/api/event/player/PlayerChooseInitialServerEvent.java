package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for Velocity's API: a joining player's first backend server is chosen.
 */
@RequiredArgsConstructor
public final class PlayerChooseInitialServerEvent {
    @Getter
    private final Player player;
    /**
     * Velocity's constructor also takes the initial server; here it starts empty.
     */
    private RegisteredServer initialServer;

    public Optional<RegisteredServer> getInitialServer() {
        return Optional.ofNullable(initialServer);
    }

    public void setInitialServer(RegisteredServer server) {
        this.initialServer = server;
    }
}

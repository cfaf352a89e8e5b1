/*
 * Handles a hub command that only in-game players can use. It resolves the sender by UUID through
 * TordaLorApi and connects them by name to the proxy's fallback server, if one is present.
 * Failures and a missing fallback end silently, because no exceptionally stage is attached.
 */
package de.tordalor.proxy.velocity.commands;

import com.velocitypowered.api.proxy.Player;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.proxy.velocity.VelocityProxy;

import org.incendo.cloud.annotations.Command;

public class LobbyCommands {

    @Command(value = "hub|lobby|l|leave", requiredSender = Player.class)
    public void hubCommand(final Player sender) {
        TordaLorApi.getInstance().getPlayer(sender.getUniqueId()).thenAccept(player -> {
            VelocityProxy.getInstance().getLogin().getFallbackServer().ifPresent(server -> {
                player.connect(server.getServerInfo().getName());
            });

        });

    }

}

/*
 * Sends a player to a lobby on hub, lobby, l or leave. Once the API returns the player's record,
 * it connects them to the least-filled fallback that Login picks, and does nothing when no
 * fallback is registered.
 */
package de.tordalor.proxy.bungee.commands;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.proxy.bungee.BungeeProxy;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.incendo.cloud.annotations.Command;

public class LobbyCommands {

    @Command(value = "hub|lobby|l|leave", requiredSender = ProxiedPlayer.class)
    public void hubCommand(final ProxiedPlayer sender) {
        TordaLorApi.getInstance().getPlayer(sender.getUniqueId()).thenAccept(player -> BungeeProxy.getInstance().getLogin().getFallbackServer().ifPresent(server -> player.connect(server.getName())));
    }

}

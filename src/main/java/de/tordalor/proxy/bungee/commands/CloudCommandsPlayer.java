/*
 * Player commands for listing, inspecting and kicking players through TordaLorApi. Replies are
 * built from PluginMessages templates once the API future completes. A PlayerNotFoundException
 * cause selects the not-found reply, and any other failure the load-failed reply. Tab completion
 * for player names reads the API's cached player list instead of querying it.
 */
package de.tordalor.proxy.bungee.commands;

import de.tordalor.core.api.Player;
import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.exceptions.PlayerNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.PluginMessages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.md_5.bungee.api.CommandSender;

import org.incendo.cloud.annotation.specifier.Greedy;
import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.context.CommandContext;

public class CloudCommandsPlayer {
    /**
     * Formats login times in the JVM's default zone. With a UTC default, a login value of 0 prints
     * as "01-01-1970 00:00:00".
     */
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    @Command("tordalor|cloud players list")
    @Permission("tordalor.players.list")
    public void listAllPlayers(CommandSender commandSender) {
        TordaLorApi.getInstance().getPlayers().thenAccept(players -> {
            // Unlike the group list, an empty result gets an explicit "no players online" reply.
            if (players.length == 0) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.NO_PLAYERS_ONLINE_MESSAGE));
                return;
            }

            // nl is the number of blank separators to send. With 2 players, one blank line is sent
            // between the two entries and none after the last.
            int nl = players.length - 1;
            for (Player player : players) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LIST_MESSAGE,
                        Placeholder.parsed("name", player.getName()),
                        Placeholder.parsed("uuid", player.getUuid().toString()),
                        Placeholder.parsed("server", player.getServer().getName()),
                        Placeholder.parsed("login", format.format(Instant.ofEpochMilli(player.getLogin())))
                ));

                if (nl > 0) {
                    BungeeText.send(commandSender, Component.empty());
                    nl--;
                }
            }

        }).exceptionally(throwable -> {
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud players info <player>")
    @Permission("tordalor.players.info")
    public void playerInfo(CommandSender commandSender, @Argument(value = "player", suggestions = "player") String playerName) {
        // A missing player is reported only through a failed future, via the cause check in
        // exceptionally.
        TordaLorApi.getInstance().getPlayer(playerName).thenAccept(player -> {
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_INFO_MESSAGE,
                    Placeholder.parsed("name", player.getName()),
                    Placeholder.parsed("uuid", player.getUuid().toString()),
                    Placeholder.parsed("server", player.getServer().getName()),
                    Placeholder.parsed("login", format.format(Instant.ofEpochMilli(player.getLogin())))
            ));
        }).exceptionally(throwable -> {
            // The cause is unwrapped because exceptionally on the thenAccept stage receives a
            // CompletionException.
            if (throwable.getCause() instanceof PlayerNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", playerName)));
                return null;
            }
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud players kick <player> <message>")
    @Permission("tordalor.players.kick")
    public void kickPlayer(CommandSender commandSender, @Argument(value = "player", suggestions = "player") String playerName, @Argument("message") @Greedy String message) {
        TordaLorApi.getInstance().getPlayer(playerName).thenAccept(player -> {
            // No confirmation is sent to the sender after a successful kick.
            player.kick(message);
        }).exceptionally(throwable -> {
            if (throwable.getCause() instanceof PlayerNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", playerName)));
                return null;
            }
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    /**
     * Provides completions for arguments declared with suggestions = "player".
     */
    @Suggestions("player")
    public List<String> playerSuggestion(final CommandContext<CommandSender> context, final String input) {
        // Uses the cached players, so no request is made. The prefix match is case-sensitive:
        // input "Al" matches "Alex" but not "alex".
        return TordaLorApi.getInstance().getCachedPlayers().stream()
                .map(Player::getName)
                .filter(s -> s.startsWith(input))
                .toList();
    }
}

/*
 * Provides player commands: list, info, kick, a location test, and name completion. Every command
 * except completion looks players up through TordaLorApi futures and replies from the completion
 * callbacks. Failure handlers unwrap the CompletionException cause. A PlayerNotFoundException
 * becomes a not-found reply, and any other failure becomes a load-failed reply plus a printed
 * stack trace. The list and info output share one static formatter for login times.
 */
package de.tordalor.proxy.velocity.commands;

import com.velocitypowered.api.command.CommandSource;

import de.tordalor.core.api.Player;
import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.exceptions.PlayerNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.proxy.common.config.PluginMessages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.incendo.cloud.annotation.specifier.Greedy;
import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.context.CommandContext;

public class CloudCommandsPlayer {

    /**
     * Login times are epoch milliseconds. They are rendered as day-month-year with a 24-hour clock
     * in the JVM's default time zone. DateTimeFormatter is immutable, so sharing one static
     * instance across the asynchronous callbacks needs no locking.
     */
    private final static DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").withZone(ZoneId.systemDefault());


    @Command("tordalor|cloud players list")
    @Permission("tordalor.players.list")
    public void listAllPlayers(final CommandSource commandSource) {
        TordaLorApi.getInstance().getPlayers().thenAccept(players -> {
           // Unlike the group list, an empty result does produce a reply here.
           if (players.length == 0) {
               commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_PLAYERS_ONLINE_MESSAGE));
               return;
           }
           // nl is the index of the last player. A blank line is sent after each entry whose index
           // is below nl, so entries are separated but the output never ends on a blank line.
           final int nl = players.length -1;
           int playerCounter = 0;
           for (Player player : players) {
               commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LIST_MESSAGE,
                       Placeholder.parsed("name", player.getName()),
                       Placeholder.parsed("uuid", player.getUuid().toString()),
                       Placeholder.parsed("server", player.getServer().getName()),
                       Placeholder.parsed("login", format.format(Instant.ofEpochMilli(player.getLogin())))));
               // The post-increment compares the old value before counting up. With 3 players, nl
               // is 2: indices 0 and 1 pass (0 < 2, 1 < 2) and get a separator, while index 2
               // fails (2 < 2 is false).
               if(playerCounter++ < nl) {
                   commandSource.sendMessage(Component.empty());
               }
           }
        }).exceptionally(throwable -> {
           commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud players info <player>")
    @Permission("tordalor.players.info")
    public void playerInfo(final CommandSource commandSource, @Argument(value = "player", suggestions = "player") String playerName) {
        // No null check is made on the result. A missing player is handled only through the
        // exception path below.
        TordaLorApi.getInstance().getPlayer(playerName).thenAccept(player -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_INFO_MESSAGE,
                    Placeholder.parsed("name", player.getName()),
                    Placeholder.parsed("uuid", player.getUuid().toString()),
                    Placeholder.parsed("server", player.getServer().getName()),
                    Placeholder.parsed("login", format.format(Instant.ofEpochMilli(player.getLogin())))));
        }).exceptionally(throwable -> {
            if(throwable.getCause() instanceof PlayerNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", playerName)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud players kick <player> <message>")
    @Permission("tordalor.players.kick")
    public void kickPlayer(final CommandSource commandSource, @Argument(value = "player", suggestions = "player") String playerName, @Argument("message") @Greedy String message) {
        TordaLorApi.getInstance().getPlayer(playerName).thenAccept(player -> {
           // The sender gets no confirmation when the kick succeeds. Only lookup failures produce
           // a reply.
           player.kick(message);
        }).exceptionally(throwable -> {
            if(throwable.getCause() instanceof PlayerNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", playerName)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud players test <player>")
    @Permission("tordalor.players.test")
    public void testPlayer(final CommandSource commandSource, @Argument(value = "player", suggestions = "player") String playerName) {
        // The two futures are chained by nesting. The outer callback only starts the location
        // request and returns, so a failure of the location request never reaches the outer
        // exceptionally handler.
        TordaLorApi.getInstance().getPlayer(playerName).thenAccept(player -> {
            player.getLocation().thenAccept(serverLocation -> {
                commandSource.sendMessage(Component.text(serverLocation.toString()));
            }).exceptionally(throwable -> {
                // If the location request fails, the error is only printed. The sender receives no
                // reply.
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            if(throwable.getCause() instanceof PlayerNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", playerName)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Suggestions("player")
    public List<String> playerSuggestion(final CommandContext<CommandSource> context, final String input) {
        // Completion reads the cached player list synchronously rather than waiting on a future.
        // The match is a case-sensitive prefix test, so empty input suggests every cached name.
        return TordaLorApi.getInstance().getCachedPlayers().stream().map(Player::getName).filter(s -> s.startsWith(input)).toList();
    }

}

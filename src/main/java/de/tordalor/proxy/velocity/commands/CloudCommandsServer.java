/*
 * Provides server commands: start, broadcast, stop, execute, list, and name completion. Start and
 * execute run two futures in sequence. The first resolves the group or server, and its callback
 * issues the action and attaches its own success and failure replies. The outer exceptionally
 * therefore only sees lookup failures. Broadcast and stop skip the lookup step: broadcast filters
 * the player list, and stop passes the typed name straight through.
 */
package de.tordalor.proxy.velocity.commands;

import com.velocitypowered.api.command.CommandSource;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.Server;
import de.tordalor.core.api.exceptions.ServerGroupNotFoundException;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.proxy.common.config.PluginMessages;
import de.tordalor.proxy.common.messages.MessageParser;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.incendo.cloud.annotation.specifier.Greedy;
import org.incendo.cloud.annotation.specifier.Range;
import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.context.CommandContext;

public class CloudCommandsServer {

    @Command("tordalor|cloud server start <group> <amount>")
    @Permission("tordalor.server.start")
    public void startServer(final CommandSource commandSource, @Argument("group") String group, @Argument("amount") @Range(min="1") int amount) {
        TordaLorApi.getInstance().getServerGroup(group).thenAccept(serverGroup -> {
            TordaLorApi.getInstance().startServer(serverGroup, amount).thenAccept(response -> {
                // The reply echoes the requested amount. The response value itself is not read.
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.START_SERVER_MESSAGE, Placeholder.parsed("amount", "" + amount), Placeholder.parsed("group", serverGroup.getName())));
            }).exceptionally(throwable -> {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_STARTING_SERVER_MESSAGE, Placeholder.parsed("amount", "" + amount), Placeholder.parsed("group", serverGroup.getName())));
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            // A lookup failure here concerns the group, not a server, so it reuses the group
            // messages.
            if(throwable.getCause() instanceof ServerGroupNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", group)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server broadcast <server> <message>")
    @Permission("tordalor.server.broadcast")
    public void broadcastServer(final CommandSource commandSource, @Argument(value = "server", suggestions = "server") String server, @Argument("message") @Greedy String message) {
        // The future has no exceptionally stage and the sender gets no reply. If fetching players
        // fails, nothing is reported.
        TordaLorApi.getInstance().getPlayers().thenAccept(players -> {
                    // Players match by substring on either their backend server name or their
                    // proxy name. For example, "lobby" reaches players on both "lobby-1" and
                    // "lobby-2". The message is parsed again for each matching player.
                    Arrays.stream(players)
                            .filter(player -> player.getServer().getName().contains(server) ||
                            player.getProxyServer().getName().contains(server))
                            .forEach(player -> player.sendMessage(MessageParser.parse(message)));
                }
        );
    }

    @Command("tordalor|cloud server stop <server>")
    @Permission("tordalor.server.stop")
    public void stopServer(final CommandSource commandSource, @Argument(value = "server", suggestions = "server") String server) {
        // The stop request goes by the typed name with no lookup first. A ServerNotFoundException
        // cause below is the only way an unknown name is reported.
        TordaLorApi.getInstance().stopServer(server).thenAccept(response -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.STOP_SERVER_MESSAGE, Placeholder.parsed("server", server)));
        }).exceptionally(throwable -> {
            if(throwable.getCause() instanceof ServerNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.SERVER_NOT_FOUND_MESSAGE, Placeholder.parsed("server", server)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_STOPPING_SERVER_MESSAGE, Placeholder.parsed("server", server)));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server execute <server> <command>")
    @Permission("tordalor.server.execute")
    public void executeServer(final CommandSource commandSource, @Argument(value = "server", suggestions = "server") String serverName, @Argument("command") @Greedy String command) {
        // The resolved server's own name, not the typed text, is shown in both replies for the
        // command result.
        TordaLorApi.getInstance().getServer(serverName).thenAccept(server -> {
            TordaLorApi.getInstance().executeOnServer(server, command).thenAccept(response -> {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.SERVER_EXECUTE_COMMAND_MESSAGE, Placeholder.parsed("server", server.getName()), Placeholder.parsed("command", command)));
            }).exceptionally(throwable -> {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_SERVER_EXECUTING_COMMAND_MESSAGE, Placeholder.parsed("server", server.getName()), Placeholder.parsed("command", command)));
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            if(throwable.getCause() instanceof ServerNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.SERVER_NOT_FOUND_MESSAGE, Placeholder.parsed("server", serverName)));
                return null;
            }
            // Lookup failures other than not-found only print a stack trace. The sender gets no
            // message.
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server list")
    @Permission("tordalor.server.list")
    public void listAllServer(final CommandSource commandSource) {
        TordaLorApi.getInstance().getAllServers().thenAccept(servers -> {
            if(servers.length == 0) {
                // The empty case sends fixed text built in code rather than a PluginMessages
                // template, unlike every other reply in this file.
                commandSource.sendMessage(Component.text("§4No servers found!"));
                return;
            }
            // nl counts down the separators still owed, one fewer than the number of servers.
            // Blank lines therefore go between entries but not after the last.
            int nl = servers.length - 1;
            for (Server server : servers) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.SERVER_LIST_MESSAGE,
                        Placeholder.parsed("name", server.getName()),
                        Placeholder.parsed("group", server.getServerGroup().getName()),
                        Placeholder.parsed("wrapper", server.getWrapper().getName()),
                        Placeholder.parsed("port", "" + server.getPort()),
                        Placeholder.parsed("state", server.getState())));
                if(nl > 0) {
                    commandSource.sendMessage(Component.empty());
                    nl--;
                }
            }
        }).exceptionally(throwable -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_LOADING_SERVER_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Suggestions("server")
    public List<String> serverSuggestion(final CommandContext<CommandSource> context, final String input) {
        // Names come synchronously from getAllServerNames and are filtered by case-sensitive
        // prefix. Empty input keeps them all.
        return TordaLorApi.getInstance().getAllServerNames().stream().filter(s -> s.startsWith(input)).toList();
    }

}

/*
 * Server commands for starting, stopping, listing and running console commands on servers through
 * TordaLorApi. Start and execute first resolve the group or server, then issue a second API call
 * inside the first future's callback. Each nested call has its own exceptionally, so a failure of
 * the inner call gets its own error reply, separate from lookup failures. Replies come from
 * PluginMessages templates, except the empty server list. Server-name completion filters the API's
 * full list of server names by prefix.
 */
package de.tordalor.proxy.bungee.commands;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.Server;
import de.tordalor.core.api.exceptions.ServerGroupNotFoundException;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.PluginMessages;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.md_5.bungee.api.CommandSender;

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
    public void startServer(CommandSender commandSender, @Argument("group") String groupName, @Argument("amount") @Range(min = "1") int amount) {
        TordaLorApi.getInstance().getServerGroup(groupName).thenAccept(serverGroup -> {
            // Starts only after the group lookup succeeds. The inner exceptionally handles start
            // failures, so the outer handler sees only lookup problems.
            TordaLorApi.getInstance().startServer(serverGroup, amount).thenAccept(response -> {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.START_SERVER_MESSAGE,
                        Placeholder.parsed("amount", amount + ""),
                        Placeholder.parsed("group", serverGroup.getName()))
                );
            }).exceptionally(throwable -> {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_STARTING_SERVER_MESSAGE,
                        Placeholder.parsed("amount", amount + ""),
                        Placeholder.parsed("group", serverGroup.getName()))
                );
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            // getCause unwraps the CompletionException that a dependent stage receives.
            if (throwable.getCause() instanceof ServerGroupNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", groupName)));
                return null;
            }

            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server stop <server>")
    @Permission("tordalor.server.stop")
    public void stopServer(CommandSender commandSender, @Argument(value = "server", suggestions = "server") String serverName) {
        // Stops by name directly, without looking the server up first. A missing server appears
        // only as a failed future.
        TordaLorApi.getInstance().stopServer(serverName).thenAccept(response -> {
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.STOP_SERVER_MESSAGE,
                    Placeholder.parsed("server", serverName))
            );
        }).exceptionally(throwable -> {
            // ServerNotFoundException as the cause gets the not-found reply. Any other failure
            // gets the stop-error reply.
            if (throwable.getCause() instanceof ServerNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.SERVER_NOT_FOUND_MESSAGE,
                        Placeholder.parsed("server", serverName))
                );
                return null;
            }

            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_STOPPING_SERVER_MESSAGE,
                    Placeholder.parsed("server", serverName))
            );
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server execute <server> <command>")
    @Permission("tordalor.server.execute")
    public void executeServer(CommandSender commandSender, @Argument(value = "server", suggestions = "server") String serverName, @Greedy @Argument("command") String command) {
        TordaLorApi.getInstance().getServer(serverName).thenAccept(server -> {
            // The command is sent only after the server lookup has succeeded.
            TordaLorApi.getInstance().executeOnServer(server, command).thenAccept(response -> {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.SERVER_EXECUTE_COMMAND_MESSAGE,
                        Placeholder.parsed("server", server.getName()),
                        Placeholder.parsed("command", command))
                );
            }).exceptionally(throwable -> {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_SERVER_EXECUTING_COMMAND_MESSAGE,
                        Placeholder.parsed("server", server.getName()),
                        Placeholder.parsed("command", command))
                );
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            if (throwable.getCause() instanceof ServerNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.SERVER_NOT_FOUND_MESSAGE,
                        Placeholder.parsed("server", serverName))
                );
                return null;
            }

            // Lookup failures other than not-found are only printed; the sender gets no reply.
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud server list")
    @Permission("tordalor.server.list")
    public void listAllServer(CommandSender commandSender) {
        TordaLorApi.getInstance().getAllServers().thenAccept(servers -> {
            if (servers.length == 0) {
                // This reply is literal text, not a PluginMessages template.
                BungeeText.send(commandSender, Component.text("§4No servers found!"));
                return;
            }

            // nl holds the separators still to send. For 4 servers, three blank lines go between
            // entries.
            int nl = servers.length - 1;
            for (Server server : servers) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.SERVER_LIST_MESSAGE,
                        Placeholder.parsed("name", server.getName()),
                        Placeholder.parsed("group", server.getServerGroup().getName()),
                        Placeholder.parsed("wrapper", server.getWrapper().getName()),
                        Placeholder.parsed("port", server.getPort() + ""),
                        Placeholder.parsed("state", (server.getState() == null ? "" : server.getState()))
                ));

                if (nl > 0) {
                    BungeeText.send(commandSender, Component.empty());
                    nl--;
                }
            }

        }).exceptionally(throwable -> {
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.ERROR_WILE_LOADING_SERVER_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Suggestions("server")
    public List<String> serverSuggestion(final CommandContext<CommandSender> context, final String input) {
        // Completion reads the full list of server names and keeps those that start with the typed
        // input. The match is case-sensitive.
        return TordaLorApi.getInstance().getAllServerNames().stream()
                .filter(s -> s.startsWith(input))
                .toList();
    }
}

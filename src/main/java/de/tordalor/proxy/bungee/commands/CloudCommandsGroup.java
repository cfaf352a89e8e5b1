/*
 * Two group commands, each calling the TordaLorApi singleton and formatting the result through
 * PluginMessages templates with named placeholders. Failures of the future are turned into either
 * a not-found or a load-failed reply for the sender.
 */
package de.tordalor.proxy.bungee.commands;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.exceptions.ServerGroupNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.PluginMessages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.md_5.bungee.api.CommandSender;

import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;

/**
 * Server group commands under "tordalor" or its alias "cloud". Replies are sent when the API
 * future completes, not when the command returns.
 */
public class CloudCommandsGroup {

    @Command("tordalor|cloud group list")
    @Permission("tordalor.group.list")
    public void listAllGroups(CommandSender commandSender) {
        // An empty group array ends the command without any reply to the sender.
        TordaLorApi.getInstance().getServerGroups().thenAccept(serverGroups -> {
            if (serverGroups.length == 0) {
                return;
            }

            // Counts the blank separator lines still to send. For 3 groups nl starts at 2, so a
            // blank line follows the first and second entries but not the last.
            int nl = serverGroups.length - 1;
            for (ServerGroup serverGroup : serverGroups) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_LIST_MESSAGE,
                        Placeholder.parsed("name", serverGroup.getName()),
                        Placeholder.parsed("wrapper", (serverGroup.getWrapper() == null ? "none" : serverGroup.getWrapper())),
                        Placeholder.parsed("type", serverGroup.getType().name()),
                        Placeholder.parsed("min_servers", serverGroup.getMinServers() + ""),
                        Placeholder.parsed("memory", serverGroup.getMemory() + "MB"),
                        Placeholder.parsed("java_args", serverGroup.getJavaArguments())
                ));

                if (nl > 0) {
                    BungeeText.send(commandSender, Component.empty());
                    nl--;
                }
            }

        }).exceptionally(throwable -> {
            // Chained after thenAccept, so this also catches exceptions thrown while building or
            // sending the messages.
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud group info <group>")
    @Permission("tordalor.group.info")
    public void groupInfo(CommandSender commandSender, @Argument("group") String groupName) {
        // A group can be reported missing in two ways: the future completes with null, or it fails
        // with ServerGroupNotFoundException. Both produce the same reply.
        TordaLorApi.getInstance().getServerGroup(groupName).thenAccept(serverGroup -> {
            if (serverGroup == null) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", groupName)));
                return;
            }

            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_INFO_MESSAGE,
                    Placeholder.parsed("name", serverGroup.getName()),
                    Placeholder.parsed("wrapper", (serverGroup.getWrapper() == null ? "none" : serverGroup.getWrapper())),
                    Placeholder.parsed("type", serverGroup.getType().name()),
                    Placeholder.parsed("min_servers", serverGroup.getMinServers() + ""),
                    Placeholder.parsed("memory", serverGroup.getMemory() + "MB"),
                    Placeholder.parsed("java_args", serverGroup.getJavaArguments())
            ));
        }).exceptionally(throwable -> {
            // A failure reaching a dependent stage arrives wrapped in CompletionException, so the
            // original exception is its cause.
            if (throwable.getCause() instanceof ServerGroupNotFoundException) {
                BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", groupName)));
                return null;
            }

            // Every other failure gets the generic load-failed reply and a printed stack trace.
            BungeeText.send(commandSender, PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }
}

/*
 * Handles two read-only group commands. Each handler asks TordaLorApi for the groups and registers
 * callbacks on the returned future, then returns at once. The callback fills a PluginMessages
 * template with the same six placeholders: name, wrapper, type, min_servers, memory and java_args.
 * Failures go to exceptionally. There, a ServerGroupNotFoundException cause becomes a not-found
 * reply, and any other failure becomes a load-failed reply plus a printed stack trace.
 */
package de.tordalor.proxy.velocity.commands;

import com.velocitypowered.api.command.CommandSource;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.exceptions.ServerGroupNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.proxy.common.config.PluginMessages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;

/**
 * Velocity commands for reading server groups. Each handler returns straight away, and replies
 * once the TordaLorApi future completes.
 */
public class CloudCommandsGroup {

    @Command("tordalor|cloud group list")
    @Permission("tordalor.group.list")
    public void listAllGroups(final CommandSource commandSource) {

        // The callback runs when the group array arrives. If the callback itself throws, the stage
        // returned by thenAccept completes exceptionally, so the exceptionally handler below sees
        // that error too.
        TordaLorApi.getInstance().getServerGroups().thenAccept(serverGroups -> {
            // An empty array ends the command with no reply at all, so the sender sees nothing.
            if (serverGroups.length == 0) {
                return;
            }
            // nl holds the number of separators still to send, which is one fewer than the number
            // of groups. With 3 groups, nl starts at 2, so a blank line follows the first and
            // second entries and none follows the third. A single group gives nl = 0 and no blank
            // line.
            int nl = serverGroups.length - 1;
            for (ServerGroup serverGroup : serverGroups) {
                // A null wrapper is shown as "none", and memory gets an "MB" suffix.
                // Placeholder.parsed treats each value as MiniMessage, so any tags in a name or in
                // the Java arguments are rendered as formatting.
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_LIST_MESSAGE,
                        Placeholder.parsed("name", serverGroup.getName()),
                        Placeholder.parsed("wrapper", serverGroup.getWrapper() == null ? "none" : serverGroup.getWrapper()),
                        Placeholder.parsed("type", serverGroup.getType().name()),
                        Placeholder.parsed("min_servers", "" + serverGroup.getMinServers()),
                        Placeholder.parsed("memory", serverGroup.getMemory() + "MB"),
                        Placeholder.parsed("java_args", serverGroup.getJavaArguments())));

                if (nl > 0) {
                    commandSource.sendMessage(Component.empty());
                    nl--;
                }
            }
        }).exceptionally(throwable -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud group info <group>")
    @Permission("tordalor.group.info")
    public void groupInfo(final CommandSource commandSource, @Argument("group") String group) {
        // A missing group can reach the sender by two routes: a null result here, or a
        // ServerGroupNotFoundException in the exceptionally handler. Both send the same message
        // with the name exactly as typed.
        TordaLorApi.getInstance().getServerGroup(group).thenAccept(serverGroup -> {
            if (serverGroup == null) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", group)));
                return;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_INFO_MESSAGE,
                    Placeholder.parsed("name", serverGroup.getName()),
                    Placeholder.parsed("wrapper", serverGroup.getWrapper() == null ? "none" : serverGroup.getWrapper()),
                    Placeholder.parsed("type", serverGroup.getType().name()),
                    Placeholder.parsed("min_servers", "" + serverGroup.getMinServers()),
                    Placeholder.parsed("memory", serverGroup.getMemory() + "MB"),
                    Placeholder.parsed("java_args", serverGroup.getJavaArguments())));
        }).exceptionally(throwable -> {
            // The cause is checked rather than the throwable itself because a dependent stage
            // passes the original exception to exceptionally wrapped in a CompletionException.
            if(throwable.getCause() instanceof ServerGroupNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_NOT_FOUND_MESSAGE, Placeholder.parsed("name", group)));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.GROUP_LOAD_FAILED_MESSAGE));
            // Only unexpected failures print a stack trace; a not-found result stays quiet in the
            // log.
            throwable.printStackTrace();
            return null;
        });
    }

}

/*
 * Handles the wrapper subcommands under the tordalor and cloud roots. The list, info and stop
 * commands each query TordaLorApi asynchronously and reply to the sender through BungeeText, using
 * PluginMessages texts whose MiniMessage placeholders are filled from the wrapper's name, online
 * state, CPU and memory figures. The command methods return at once, and every reply is sent from
 * a future callback on whatever thread completes it. The wrapper suggestion provider supplies
 * names for the wrapper argument of info and stop.
 */
package de.tordalor.proxy.bungee.commands;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.Wrapper;
import de.tordalor.core.api.exceptions.WrapperNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.PluginMessages;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.md_5.bungee.api.CommandSender;

import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.context.CommandContext;

public class CloudCommandsWrapper {

    /**
     * Sends nothing until getWrappers completes. An empty array and a failed lookup both end in
     * the no-wrapper message, and only the failure also prints a stack trace.
     */
    @Command("tordalor|cloud wrapper list")
    @Permission("tordalor.wrapper.list")
    public void listAllWrapper(final CommandSender sender) {
        TordaLorApi.getInstance().getWrappers().thenAccept((wrappers) -> {
            if (wrappers.length == 0) {
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                return;
            }
            // Blank line between entries, none after the last one
            int remaining = wrappers.length - 1;
            // With three wrappers, remaining starts at 2: a blank line follows the first and
            // second entries, and after the third remaining is 0, so the continue skips the
            // separator.
            for (final Wrapper wrapper : wrappers) {
                // The online value is itself MiniMessage markup, which Placeholder.parsed turns
                // into colour, while each memory string gets a fixed " GB" suffix.
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.WRAPPER_LIST_MESSAGE,
                        Placeholder.parsed("name", wrapper.getName()),
                        Placeholder.parsed("online", wrapper.isOnline() ? "<green>true</green>" : "<red>false</red>"),
                        Placeholder.parsed("cpu", wrapper.getCpuUsagePercent()),
                        Placeholder.parsed("used_memory", wrapper.getUsedMemoryString() + " GB"),
                        Placeholder.parsed("free_memory", wrapper.getFreeMemoryString() + " GB"),
                        Placeholder.parsed("total_memory", wrapper.getTotalMemoryString() + " GB")
                ));
                if (remaining <= 0) continue;
                BungeeText.send(sender, Component.empty());
                remaining--;
            }
        }).exceptionally((throwable) -> {
            BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }
    /**
     * A name that does not resolve arrives as a failed future. Because the failure passes through
     * the thenAccept stage, it reaches exceptionally wrapped in a CompletionException, which is
     * why the checks look at getCause().
     */
    @Command("tordalor|cloud wrapper info <wrapper>")
    @Permission("tordalor.wrapper.info")
    public void wrapperInfo(final CommandSender sender, final @Argument(value = "wrapper", suggestions = "wrapper") String wrapperName) {
        TordaLorApi.getInstance().getWrapper(wrapperName).thenAccept((wrapper) -> {
            BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.WRAPPER_INFO_MESSAGE,
                    Placeholder.parsed("name", wrapper.getName()),
                    Placeholder.parsed("online", wrapper.isOnline() ? "<green>true</green>" : "<red>false</red>"),
                    Placeholder.parsed("cpu", wrapper.getCpuUsagePercent()),
                    Placeholder.parsed("used_memory", wrapper.getUsedMemoryString() + " GB"),
                    Placeholder.parsed("free_memory", wrapper.getFreeMemoryString() + " GB"),
                    Placeholder.parsed("total_memory", wrapper.getTotalMemoryString() + " GB")
            ));}).exceptionally((throwable) -> {
            // Both branches send the same message, but the not-found case returns early so that it
            // prints no stack trace.
            if (throwable.getCause() instanceof WrapperNotFoundException) {
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                return null;
            }
            BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }
    /**
     * Resolves the name first and then asks the API to stop that wrapper. The inner exceptionally
     * covers a failed stop request and the outer one covers a failed lookup, each with the same
     * quiet handling of not-found.
     */
    @Command("tordalor|cloud wrapper stop <wrapper>")
    @Permission("tordalor.wrapper.stop")
    public void stopWrapper(final CommandSender sender, final @Argument(value = "wrapper", suggestions = "wrapper") String wrapperName) {
        TordaLorApi.getInstance().getWrapper(wrapperName).thenAccept((wrapper) -> {
            TordaLorApi.getInstance().stopWrapper(wrapper).thenAccept((response) -> {
                // The response is not read, so the confirmation is sent whenever the stop future
                // completes normally.
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.STOP_WRAPPER_MESSAGE, Placeholder.parsed("wrapper", wrapper.getName())));
            }).exceptionally((throwable) -> {
                if (throwable.getCause() instanceof WrapperNotFoundException) {
                    BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                    return null;
                }
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally((throwable) -> {
            if (throwable.getCause() instanceof WrapperNotFoundException) {
                BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                return null;
            }
            BungeeText.send(sender, PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }


    /**
     * Cloud calls this for the wrapper argument of info and stop. It offers every known wrapper
     * name that starts with the typed input, the match is case-sensitive, and an empty input
     * matches all names.
     */
    @Suggestions("wrapper")
    public List<String> wrapperSuggestion(final CommandContext<CommandSender> context, final String input) {
        return TordaLorApi.getInstance().getAllWrapperNames().stream().filter((s) -> s.startsWith(input)).toList();
    }

}

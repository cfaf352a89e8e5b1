/*
 * Provides wrapper commands: list, info, stop, and name completion. All of them fetch data through
 * TordaLorApi futures and reply in the callbacks. The list and info views fill the same six
 * placeholders from a Wrapper. Every failure branch sends NO_WRAPPER_FOUND_MESSAGE, whether the
 * cause is a missing wrapper or something else. The only difference is that unexpected causes also
 * print a stack trace.
 */
package de.tordalor.proxy.velocity.commands;

import com.velocitypowered.api.command.CommandSource;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.api.Wrapper;
import de.tordalor.core.api.exceptions.WrapperNotFoundException;
import de.tordalor.core.config.MessageKey;
import de.tordalor.proxy.common.config.PluginMessages;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.context.CommandContext;

public class CloudCommandsWrapper {

    @Command("tordalor|cloud wrapper list")
    @Permission("tordalor.wrapper.list")
    public void listAllWrapper(final CommandSource commandSource) {
        TordaLorApi.getInstance().getWrappers().thenAccept(wrappers -> {
           // An empty list and a failed fetch produce the same reply, so the sender cannot tell
           // the two apart.
           if (wrappers.length == 0) {
               commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
               return;
           }
           // nl starts at one fewer than the wrapper count and is decremented at each separator,
           // so the last entry is not followed by a blank line.
           int nl = wrappers.length - 1;
           for (Wrapper wrapper : wrappers) {
               commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.WRAPPER_LIST_MESSAGE,
                       Placeholder.parsed("name", wrapper.getName()),
                       Placeholder.parsed("online", wrapper.isOnline() ? "<green>true</green>" : "<red>false</red>"),
                       Placeholder.parsed("cpu", wrapper.getCpuUsagePercent()),
                       Placeholder.parsed("used_memory", wrapper.getUsedMemoryString()  + " GB"),
                       Placeholder.parsed("free_memory", wrapper.getFreeMemoryString() + " GB"),
                       Placeholder.parsed("total_memory", wrapper.getTotalMemoryString() + " GB")));
               if(nl > 0) {
                   commandSource.sendMessage(Component.empty());
                   nl--;
               }
           }
        }).exceptionally(throwable -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud wrapper info <wrapper>")
    @Permission("tordalor.wrapper.info")
    public void wrapperInfo(final CommandSource commandSource, @Argument(value = "wrapper", suggestions = "wrapper") String wrapperName) {
        TordaLorApi.getInstance().getWrapper(wrapperName).thenAccept(wrapper -> {
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.WRAPPER_INFO_MESSAGE,
                    Placeholder.parsed("name", wrapper.getName()),
                    Placeholder.parsed("online", wrapper.isOnline() ? "<green>true</green>" : "<red>false</red>"),
                    Placeholder.parsed("cpu", wrapper.getCpuUsagePercent()),
                    Placeholder.parsed("used_memory", wrapper.getUsedMemoryString()  + " GB"),
                    Placeholder.parsed("free_memory", wrapper.getFreeMemoryString() + " GB"),
                    Placeholder.parsed("total_memory", wrapper.getTotalMemoryString() + " GB")));
        }).exceptionally(throwable -> {
            // Both branches send the same message. The cause check only decides whether a stack
            // trace is printed.
            if(throwable.getCause() instanceof WrapperNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                return null;
            }
            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Command("tordalor|cloud wrapper stop <wrapper>")
    @Permission("tordalor.wrapper.stop")
    public void stopWrapper(final CommandSource commandSource, @Argument(value = "wrapper", suggestions = "wrapper") String wrapperName) {
        // The wrapper is first resolved by name, then the resolved object is passed to
        // stopWrapper. Lookup failures go to the outer handler and stop failures go to the inner
        // one.
        TordaLorApi.getInstance().getWrapper(wrapperName).thenAccept(wrapper -> {
            TordaLorApi.getInstance().stopWrapper(wrapper).thenAccept(response -> {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.STOP_WRAPPER_MESSAGE, Placeholder.parsed("wrapper", wrapper.getName())));
            }).exceptionally(throwable -> {
                // The inner handler repeats the outer handler's not-found check, because the stop
                // request can fail with the same cause after the lookup has succeeded.
                if(throwable.getCause() instanceof WrapperNotFoundException) {
                    commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                    return null;
                }
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                throwable.printStackTrace();
                return null;
            });
        }).exceptionally(throwable -> {
            if (throwable.getCause() instanceof WrapperNotFoundException) {
                commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
                return null;
            }

            commandSource.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.NO_WRAPPER_FOUND_MESSAGE));
            throwable.printStackTrace();
            return null;
        });
    }

    @Suggestions("wrapper")
    public List<String> wrapperSuggestion(final CommandContext<CommandSource> context, final String input) {
       // Completion uses the synchronously available wrapper names with a case-sensitive prefix
       // filter.
       return TordaLorApi.getInstance().getAllWrapperNames().stream().filter(s -> s.startsWith(input)).toList();
    }

}

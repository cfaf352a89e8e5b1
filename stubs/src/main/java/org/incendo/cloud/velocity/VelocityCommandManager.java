/*
 * Registers each new root name and its aliases with the proxy, all sharing one RawCommand that
 * passes the alias plus arguments to cloud.
 */
package org.incendo.cloud.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.RawCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.internal.CommandRegistrationHandler;
import org.incendo.cloud.suggestion.Suggestion;

/**
 * Stand-in for cloud-velocity: registers each root command (with its aliases) with the proxy, runs
 * typed lines and tab completion through cloud, and tells the sender of cloud's errors.
 */
public class VelocityCommandManager<C> extends CommandManager<C> {

    private final SenderMapper<CommandSource, C> senderMapper;
    private final Set<String> roots = ConcurrentHashMap.newKeySet();

    /**
     * Unlike cloud-velocity, whose injected constructor also takes the owning PluginContainer,
     * this stub needs only the proxy.
     */
    @Inject
    public VelocityCommandManager(ProxyServer proxyServer, ExecutionCoordinator<C> coordinator, SenderMapper<CommandSource, C> senderMapper) {
        super(coordinator, CommandRegistrationHandler.nullCommandRegistrationHandler());
        this.senderMapper = senderMapper;
        RawCommand raw = new RawCommand() {
            @Override
            public void execute(Invocation invocation) {
                commandExecutor().executeCommand(senderMapper.map(invocation.source()), (invocation.alias() + " " + invocation.arguments()).trim());
            }

            @Override
            public List<String> suggest(Invocation invocation) {
                return suggestionFactory().suggestImmediately(senderMapper.map(invocation.source()), invocation.alias() + " " + invocation.arguments())
                        .list().stream().map(Suggestion::suggestion).toList();
            }
        };
        commandRegistrationHandler(command -> {
            if (roots.add(command.rootComponent().name())) {
                proxyServer.getCommandManager().register(command.rootComponent().name(), raw,
                        command.rootComponent().alternativeAliases().toArray(String[]::new));
            }
            return true;
        });
        registerDefaultExceptionHandlers(
                message -> senderMapper.reverse(message.first().sender())
                        .sendMessage(Component.text(message.first().formatCaption(message.second(), message.third()))),
                error -> {
                    System.err.println(error.first());
                    error.second().printStackTrace();
                });
    }

    @Override
    public boolean hasPermission(C sender, String permission) {
        return senderMapper.reverse(sender).hasPermission(permission);
    }
}

package org.incendo.cloud.bungee;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.component.CommandComponent;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.internal.CommandRegistrationHandler;
import org.incendo.cloud.suggestion.Suggestion;

/**
 * Stand-in for cloud's BungeeCord module (org.incendo:cloud-bungee, not served): a command manager on
 * cloud-core that registers each root command, with its aliases, as a BungeeCord command of the owning
 * plugin, runs it and its tab completion through cloud, and replies with cloud-core's default messages.
 */
public class BungeeCommandManager<C> extends CommandManager<C> {

    private final Plugin owningPlugin;
    private final SenderMapper<CommandSender, C> senderMapper;
    private final Set<String> registeredRoots = new HashSet<>();

    public BungeeCommandManager(final Plugin owningPlugin, final ExecutionCoordinator<C> coordinator,
                                final SenderMapper<CommandSender, C> senderMapper) {
        super(coordinator, CommandRegistrationHandler.nullCommandRegistrationHandler());
        this.owningPlugin = owningPlugin;
        this.senderMapper = senderMapper;
        commandRegistrationHandler(this::registerRoot);
        // No permission, invalid syntax, a bad argument, a wrong sender: the sender is told; other errors are logged.
        registerDefaultExceptionHandlers(
                reply -> senderMapper.reverse(reply.first().sender())
                        .sendMessage(new TextComponent(reply.first().formatCaption(reply.second(), reply.third()))),
                error -> owningPlugin.getLogger().log(Level.SEVERE, error.first(), error.second()));
    }

    @Override
    public boolean hasPermission(final C sender, final String permission) {
        return senderMapper.reverse(sender).hasPermission(permission);
    }

    private boolean registerRoot(final org.incendo.cloud.Command<C> command) {
        CommandComponent<C> root = command.rootComponent();
        if (!registeredRoots.add(root.name())) {
            return false;
        }
        owningPlugin.getProxy().getPluginManager().registerCommand(owningPlugin, new BungeeCommand(root.name(), root.alternativeAliases()));
        return true;
    }

    /** One root command as BungeeCord sees it; cloud checks the permissions. */
    private final class BungeeCommand extends Command implements TabExecutor {

        BungeeCommand(final String name, final Collection<String> aliases) {
            super(name, null, aliases.toArray(String[]::new));
        }

        @Override
        public void execute(final CommandSender sender, final String[] args) {
            commandExecutor().executeCommand(senderMapper.map(sender), line(args));
        }

        @Override
        public Iterable<String> onTabComplete(final CommandSender sender, final String[] args) {
            return suggestionFactory().suggestImmediately(senderMapper.map(sender), line(args)).list().stream()
                    .map(Suggestion::suggestion).toList();
        }

        private String line(final String[] args) {
            return args.length == 0 ? getName() : getName() + " " + String.join(" ", args);
        }
    }
}

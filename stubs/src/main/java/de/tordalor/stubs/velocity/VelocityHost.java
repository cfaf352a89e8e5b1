/*
 * Runs a whole proxy in one process, with the same object serving as the ProxyServer and the
 * EventManager. The main method registers two servers, loads the plugin jars, fires
 * ProxyInitializeEvent and then reads console lines. Handlers are the public one-parameter
 * @Subscribe methods, found by reflection. Console players get offline UUIDs and are kept in a
 * map. Each fires events at the plugins, and messages to a player or the console come out through
 * print.
 */
package de.tordalor.stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.RawCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import de.tordalor.stubs.host.HostConsole;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Velocity proxy with a console: loads the plugins of a folder as Velocity does
 * (velocity-plugin.json, Guice), with servers {@code lobby} and {@code factions} configured at start.
 * Argument: the plugins folder.
 */
public class VelocityHost extends HostConsole implements ProxyServer, EventManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("velocity");

    private final Map<UUID, HostPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, HostServer> servers = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, RawCommand> commands = new ConcurrentHashMap<>();
    /**
     * Aliases are stored and looked up exactly as typed; Velocity ignores case in command aliases.
     */
    private final CommandManager commandManager = (alias, command, otherAliases) -> {
        commands.put(alias, command);
        for (String other : otherAliases) {
            commands.put(other, command);
        }
    };
    private final CommandSource console = new Console();

    public static void main(String[] args) throws Exception {
        VelocityHost host = new VelocityHost();
        host.registerServer(new ServerInfo("lobby", new InetSocketAddress("127.0.0.1", 30066)));
        host.registerServer(new ServerInfo("factions", new InetSocketAddress("127.0.0.1", 30067)));
        host.loadPlugins(Path.of(args[0]));
        host.fire(new ProxyInitializeEvent());
        print("ready");
        host.run();
    }

    /** Each jar with a velocity-plugin.json: its main class made by Guice and registered as a listener. */
    private void loadPlugins(Path folder) throws Exception {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) {
                JsonObject description;
                try (JarFile file = new JarFile(jar.toFile())) {
                    ZipEntry entry = file.getEntry("velocity-plugin.json");
                    if (entry == null) {
                        continue;
                    }
                    try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                        description = JsonParser.parseReader(reader).getAsJsonObject();
                    }
                }
                ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, VelocityHost.class.getClassLoader());
                Class<?> main = loader.loadClass(description.get("main").getAsString());
                Logger logger = LoggerFactory.getLogger(description.get("id").getAsString());
                // Only ProxyServer and Logger are bound. Velocity also injects the data directory,
                // the plugin container and its managers, and it orders plugins by their
                // dependencies, which this loader ignores.
                Object plugin = Guice.createInjector(binder -> {
                    binder.bind(ProxyServer.class).toInstance(this);
                    binder.bind(Logger.class).toInstance(logger);
                }).getInstance(main);
                register(plugin, plugin);
            }
        }
    }

    // Events

    private record Handler(Object listener, Method method) {
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Calls the matching handlers in their order; a failing handler is logged and the rest still run. */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Handlers run at once on the calling thread, and the returned future is already complete;
        // Velocity runs them on its event executor and completes the future afterwards.
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.method().getAnnotation(Subscribe.class).order()))
                .forEach(handler -> {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        LOGGER.error("Couldn't pass " + event.getClass().getSimpleName() + " to " + handler.listener().getClass().getName(),
                                e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                });
        return CompletableFuture.completedFuture(event);
    }

    // The proxy

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public void shutdown() {
        fire(new ProxyShutdownEvent());
        exit();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    /** As Velocity: the known server for the same name and address, a refusal for another address. */
    @Override
    public RegisteredServer registerServer(ServerInfo info) {
        HostServer server = new HostServer(info);
        HostServer known = servers.putIfAbsent(info.getName().toLowerCase(Locale.ROOT), server);
        if (known == null) {
            return server;
        }
        if (!known.getServerInfo().equals(info)) {
            throw new IllegalArgumentException("Server with name " + info.getName() + " already registered");
        }
        return known;
    }

    @Override
    public void unregisterServer(ServerInfo info) {
        // The server is removed by name alone, and a name that is unknown is ignored; Velocity
        // throws if the name is not registered or if the ServerInfo differs.
        servers.remove(info.getName().toLowerCase(Locale.ROOT));
        print("server unregistered: " + info.getName());
    }

    // Players

    /** Moves the player (nothing if already there), fires ServerPostConnectEvent. */
    private void connect(HostPlayer player, RegisteredServer target) {
        // Only ServerPostConnectEvent is fired; Velocity fires ServerPreConnectEvent and
        // ServerConnectedEvent before it, so plugins cannot redirect or deny the move here.
        if (player.server == target) {
            return;
        }
        if (player.server != null) {
            player.server.players.remove(player);
        }
        player.server = (HostServer) target;
        player.server.players.add(player);
        fire(new ServerPostConnectEvent(player));
        print(player.name, "connected to " + target.getServerInfo().getName());
    }

    private void remove(HostPlayer player) {
        players.remove(player.uuid);
        if (player.server != null) {
            player.server.players.remove(player);
        }
        fire(new DisconnectEvent(player));
    }

    private HostPlayer byName(String name) {
        return players.values().stream().filter(player -> player.name.equals(name)).findFirst().orElseThrow();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // Console

    @Override
    protected void join(String name, Set<String> permissions) {
        HostPlayer player = new HostPlayer(name, offlineUuid(name), permissions);
        players.put(player.uuid, player);
        PlayerChooseInitialServerEvent event = fire(new PlayerChooseInitialServerEvent(player)).join();
        if (players.containsKey(player.uuid)) {
            event.getInitialServer().ifPresent(server -> connect(player, server));
        }
    }

    @Override
    protected void quit(String name) {
        remove(byName(name));
    }

    @Override
    protected void ping() {
        ServerPing ping = ServerPing.builder().description(Component.text("A Velocity stand-in")).maximumPlayers(500).build();
        ping = fire(new ProxyPingEvent(ping)).join().getPing();
        print("motd: " + plain(ping.getDescriptionComponent()));
        print("max players: " + ping.asBuilder().getMaximumPlayers());
    }

    @Override
    protected void as(String name, String commandLine) {
        dispatch(byName(name), commandLine);
    }

    @Override
    protected List<String> tab(String commandLine) {
        String[] words = commandLine.split(" ", 2);
        RawCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.suggest(new RawCommand.Invocation(console, words[0], words.length > 1 ? words[1] : ""));
    }

    @Override
    protected void end() {
        shutdown();
    }

    @Override
    protected void command(String commandLine) {
        dispatch(console, commandLine);
    }

    private void dispatch(CommandSource source, String line) {
        String[] words = line.split(" ", 2);
        RawCommand command = commands.get(words[0]);
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
            return;
        }
        command.execute(new RawCommand.Invocation(source, words[0], words.length > 1 ? words[1] : ""));
    }

    private static final class Console implements CommandSource {

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(CONSOLE, plain(message));
        }
    }

    private static final class HostServer implements RegisteredServer {

        private final ServerInfo info;
        private final Set<Player> players = ConcurrentHashMap.newKeySet();

        private HostServer(ServerInfo info) {
            this.info = info;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return List.copyOf(players);
        }
    }

    private final class HostPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private volatile HostServer server;

        private HostPlayer(String name, UUID uuid, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.permissions = permissions;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(name, plain(message));
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            HostServer on = server;
            return on == null ? Optional.empty() : Optional.of(on::getServerInfo);
        }

        /** Prints the reason, then the player leaves (DisconnectEvent); nothing for one already gone. */
        @Override
        public void disconnect(Component reason) {
            if (players.containsKey(uuid)) {
                print(name, "disconnected: " + plain(reason));
                remove(this);
            }
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // Whichever builder method is called moves the player at once, without the pre-connect
            // event or any result that Velocity gives.
            return () -> connect(this, target);
        }
    }
}

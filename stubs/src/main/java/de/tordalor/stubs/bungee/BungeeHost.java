/*
 * Runs a BungeeCord plugin against an in-memory proxy: logins, pings and server moves complete at
 * once on the calling thread, and many members that BungeeCord backs with a scheduler, channels,
 * titles or its configuration adapter throw UnsupportedOperationException instead of working.
 */
package de.tordalor.stubs.bungee;

import de.tordalor.stubs.host.HostConsole;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy: the API's own PluginManager loads the plugin jars from the plugins
 * folder (the only way past Plugin()'s class loader check) and fires the events; players and backend
 * servers are kept here, with no network. Console as in HostConsole. Argument: the plugins folder.
 */
public class BungeeHost extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleCommandSender();

    public BungeeHost(final File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(final String[] args) throws Exception {
        BungeeHost host = new BungeeHost(new File(args[0]));
        ProxyServer.setInstance(host);
        host.pluginManager.detectPlugins(host.pluginsFolder);
        host.pluginManager.loadPlugins();
        host.pluginManager.enablePlugins();
        HostConsole.print("ready");
        host.new Console().run();
    }

    /** The console commands of HostConsole, acting on this proxy. */
    private final class Console extends HostConsole {

        @Override
        protected void join(final String name, final Set<String> permissions) {
            Player player = new Player(name, permissions);
            players.put(name, player);
            // BungeeCord takes the join target from its reconnect handler or the listener's server
            // priorities; here it is the first registered server, or null when none is registered.
            ServerInfo initial;
            synchronized (servers) {
                initial = servers.values().stream().findFirst().orElse(null);
            }
            PostLoginEvent event = pluginManager.callEvent(new PostLoginEvent(player.proxy, initial, (result, error) -> { }));
            player.connect(event.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY);
        }

        @Override
        protected void quit(final String name) {
            players.get(name).leave();
        }

        @Override
        protected void ping() {
            // The slot count of 100 and the text are fixed, where BungeeCord fills the ping from
            // the listener's configured max players and motd, plus version and favicon.
            ServerPing ping = new ServerPing(null, new ServerPing.Players(100, players.size(), null),
                    new TextComponent("A BungeeCord stand-in"), (Favicon) null);
            ServerPing response = pluginManager.callEvent(new ProxyPingEvent(null, ping, (result, error) -> { })).getResponse();
            print("motd: " + response.getDescriptionComponent().toPlainText());
            print("max players: " + response.getPlayers().getMax());
        }

        @Override
        protected void as(final String name, final String commandLine) {
            pluginManager.dispatchCommand(players.get(name).proxy, commandLine);
        }

        @Override
        protected List<String> tab(final String commandLine) {
            List<String> suggestions = new ArrayList<>();
            pluginManager.dispatchCommand(console, commandLine, suggestions);
            return suggestions;
        }

        @Override
        protected void end() {
            stop();
        }

        @Override
        protected void command(final String commandLine) {
            if (!pluginManager.dispatchCommand(console, commandLine)) {
                print(CONSOLE, "Command not found");
            }
        }
    }

    /** A connected player; {@link #proxy} is what the plugin sees. */
    private final class Player {

        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private final ProxiedPlayer proxy;
        private volatile ServerInfo server;
        private volatile Server connection;
        private volatile boolean connected = true;

        Player(final String name, final Set<String> permissions) {
            this.name = name;
            // BungeeCord uses the Mojang UUID in online mode; here the UUID always comes from
            // HostConsole.offlineUuid.
            this.uuid = HostConsole.offlineUuid(name);
            this.permissions = permissions;
            this.proxy = instance(ProxiedPlayer.class, name, (p, m, a) -> switch (m.getName()) {
                case "getName", "getDisplayName" -> name;
                case "getUniqueId" -> uuid;
                case "getUUID" -> uuid.toString();
                case "hasPermission" -> permissions.contains((String) a[0]);
                case "getPermissions" -> permissions;
                case "getServer" -> connection;
                case "isConnected" -> connected;
                case "sendMessage" -> {
                    HostConsole.print(name, plain(a[a.length - 1]));
                    yield null;
                }
                case "connect" -> {
                    connect((ServerInfo) a[0], (ServerConnectEvent.Reason) a[1]);
                    yield null;
                }
                case "disconnect" -> {
                    HostConsole.print(name, "disconnected: " + plain(a[0]));
                    leave();
                    yield null;
                }
                // Other ProxiedPlayer methods, such as titles, chat or plugin messages, throw
                // here, where BungeeCord implements them.
                default -> throw new UnsupportedOperationException(m.getName());
            });
        }

        /** As BungeeCord: ServerConnectEvent, then, unless cancelled or disconnected, the move. */
        void connect(final ServerInfo target, final ServerConnectEvent.Reason reason) {
            ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(proxy, target, reason));
            if (event.isCancelled() || !connected || event.getTarget() == null) {
                return;
            }
            if (event.getTarget().equals(server)) {
                HostConsole.print(name, "You are already connected to this server!");
                return;
            }
            ServerInfo from = server;
            ServerInfo to = event.getTarget();
            // No backend connection is made: the Server only answers getInfo, and
            // ServerConnectedEvent and ServerSwitchEvent fire at once on the caller's thread,
            // where BungeeCord fires them after the backend handshake.
            Server newConnection = instance(Server.class, to.getName(), (p, m, a) -> switch (m.getName()) {
                case "getInfo" -> to;
                default -> throw new UnsupportedOperationException(m.getName());
            });
            pluginManager.callEvent(new ServerConnectedEvent(proxy, newConnection));
            server = to;
            connection = newConnection;
            pluginManager.callEvent(new ServerSwitchEvent(proxy, from));
            HostConsole.print(name, "connected to " + to.getName());
        }

        /** The player leaves the proxy: PlayerDisconnectEvent, then removed. */
        void leave() {
            connected = false;
            pluginManager.callEvent(new PlayerDisconnectEvent(proxy));
            players.remove(name);
        }
    }

    /** The console: every permission; what it receives prints as {@code [CONSOLE] text}. */
    private static final class ConsoleCommandSender implements CommandSender {

        @Override
        public String getName() {
            return HostConsole.CONSOLE;
        }

        @Override
        public void sendMessage(final String message) {
            HostConsole.print(HostConsole.CONSOLE, message);
        }

        @Override
        public void sendMessages(final String... messages) {
            for (String message : messages) {
                sendMessage(message);
            }
        }

        @Override
        public void sendMessage(final BaseComponent... message) {
            sendMessage(BaseComponent.toPlainText(message));
        }

        @Override
        public void sendMessage(final BaseComponent message) {
            sendMessage(message.toPlainText());
        }

        @Override
        public Collection<String> getGroups() {
            return List.of();
        }

        @Override
        public void addGroups(final String... groups) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeGroups(final String... groups) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPermission(final String permission) {
            return true;
        }

        @Override
        public void setPermission(final String permission, final boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<String> getPermissions() {
            return List.of();
        }
    }

    /** An instance of the interface answering through {@code answer}; equal only to itself, shown as its name. */
    private static <T> T instance(final Class<T> type, final String name, final InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> name;
            default -> answer.invoke(p, m, a);
        }));
    }

    /** Plain text of a message: a String, a BaseComponent or BaseComponent[]. */
    private static String plain(final Object message) {
        if (message instanceof BaseComponent[] components) {
            return BaseComponent.toPlainText(components);
        }
        return message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message);
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        // A fixed text, not a real BungeeCord version string.
        return "stand-in";
    }

    @Override
    public String getTranslation(final String name, final Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(player -> player.proxy).toList();
    }

    @Override
    public ProxiedPlayer getPlayer(final String name) {
        Player player = players.get(name);
        return player == null ? null : player.proxy;
    }

    @Override
    public ProxiedPlayer getPlayer(final UUID uuid) {
        return players.values().stream().filter(player -> player.uuid.equals(uuid)).map(player -> player.proxy).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(final String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * No configuration adapter or reconnect handler exists here; BungeeCord has both, so these
     * throw.
     */
    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(final ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(final ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    /** Disables the plugins and ends the JVM. */
    @Override
    public void stop() {
        // Unlike BungeeCord's stop, players are not kicked first and the reason given to
        // stop(String) is ignored; only plugins are disabled before exit.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        HostConsole.exit();
    }

    @Override
    public void stop(final String reason) {
        stop();
    }

    @Override
    public void registerChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted) {
        // Only name, address, motd, restriction flag and player list answer; BungeeCord's ping and
        // sendData throw here.
        return instance(ServerInfo.class, name, (p, m, a) -> switch (m.getName()) {
            case "getName" -> name;
            case "getAddress", "getSocketAddress" -> address;
            case "getMotd" -> motd;
            case "isRestricted" -> restricted;
            case "getPlayers" -> players.values().stream().filter(player -> player.server == p).map(player -> player.proxy).toList();
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        // No scheduler: plugins that schedule tasks fail here, unlike BungeeCord.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(final String message) {
        // Broadcasts throw, where BungeeCord sends to every player.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(final BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(final BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty; BungeeCord reads the disabled commands from its config.
        return List.of();
    }

    /** Only isLogCommands is asked (by dispatchCommand): false. */
    @Override
    public ProxyConfig getConfig() {
        // A fixed answer, not BungeeCord's loaded configuration values.
        return instance(ProxyConfig.class, "config", (p, m, a) -> false);
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(final String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Loads the setup file into name-keyed maps of wrappers, groups, servers and players, then serves
 * proxies over Netty using Java object serialization. The single handler instance is shared by
 * every channel, and its synchronized methods serialize channel reads, disconnects and console
 * commands over that state. A proxy is admitted only after a SERVER_ONLINE packet that carries the
 * right token. It then receives the message texts, an add-server packet for each non-proxy server,
 * and the cloud state. Player and proxy reports change the maps and push CLOUD_STATE to every
 * admitted proxy. API requests are answered by method name, and a RuntimeException goes back in
 * the response for that request id.
 */
package de.tordalor.stubs.wrapper;

import de.tordalor.core.api.Player;
import de.tordalor.core.api.Server;
import de.tordalor.core.api.ServerLocation;
import de.tordalor.core.api.Wrapper;
import de.tordalor.core.api.exceptions.PlayerNotFoundException;
import de.tordalor.core.api.exceptions.ServerGroupNotFoundException;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.api.exceptions.WrapperNotFoundException;
import de.tordalor.core.config.JsonConfiguration;
import de.tordalor.core.config.MessageKey;
import de.tordalor.core.config.PluginMessageConfig;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.ApiRequestPacket;
import de.tordalor.core.network.packets.ApiResponsePacket;
import de.tordalor.core.network.packets.CloudStatePacket;
import de.tordalor.core.network.packets.MaintenanceModeChangePacket;
import de.tordalor.core.network.packets.PlayerChangeServerPacket;
import de.tordalor.core.network.packets.PlayerCloudJoinPacket;
import de.tordalor.core.network.packets.PlayerKickPacket;
import de.tordalor.core.network.packets.PlayerMessagePacket;
import de.tordalor.core.network.packets.PlayerProxyDisconnectPacket;
import de.tordalor.core.network.packets.PlayerServerChangePacket;
import de.tordalor.core.network.packets.ProxyAddServerPacket;
import de.tordalor.core.network.packets.ProxyRemoveServerPacket;
import de.tordalor.core.network.packets.ServerOnlinePacket;
import de.tordalor.core.network.packets.ServerStopPacket;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stand-in for the cloud's wrapper, the node program that starts the game servers and gives the
 * proxies their orders. It starts no servers: it keeps the cloud's state from a setup file and from
 * what the proxies report, answers the cloud API's requests from that state, and takes
 * {@code maintenance on|off}, {@code sync} and {@code stop <proxy>} on its console.
 * Usage: {@code WrapperServer <setup file> [port]}, listening on 127.0.0.1 (port 2243 when none).
 */
public class WrapperServer extends SimpleChannelInboundHandler<PacketContainer> {

    /** The setup file: the token, wrappers, groups, servers running at the start, message texts. */
    record Setup(String token, Wrapper[] wrappers, ServerGroup[] groups, ServerEntry[] servers, Map<MessageKey, String> messages) {
    }

    record ServerEntry(String name, String group, int port) {
    }

    private final Setup setup;
    private final Map<String, ServerGroup> groups = new LinkedHashMap<>();
    private final Map<String, Wrapper> wrappers = new LinkedHashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Channel> proxies = new LinkedHashMap<>();

    WrapperServer(Setup setup) {
        this.setup = setup;
        Arrays.stream(setup.wrappers()).forEach(wrapper -> wrappers.put(wrapper.getName(), wrapper));
        Arrays.stream(setup.groups()).forEach(group -> groups.put(group.getName(), group));
        Arrays.stream(setup.servers()).forEach(entry -> addServer(entry.name(), groups.get(entry.group()), entry.port()));
    }

    public static void main(String[] args) throws Exception {
        WrapperServer wrapper = new WrapperServer(JsonConfiguration.load(Path.of(args[0]), Setup.class));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2243;
        new ServerBootstrap().group(new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new ObjectEncoder(),
                                new ObjectDecoder(ClassResolvers.cacheDisabled(WrapperServer.class.getClassLoader())), wrapper);
                    }
                }).bind("127.0.0.1", port).sync();
        log("listening on 127.0.0.1:" + port);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            wrapper.command(line.trim().split(" "));
        }
    }

    private static synchronized void log(String line) {
        System.out.println(line);
    }

    @Override
    public boolean isSharable() {
        return true;
    }

    synchronized void command(String[] words) {
        switch (words[0]) {
            case "maintenance" -> broadcast(PacketType.MAINTENANCE_CHANGE, new MaintenanceModeChangePacket(words[1].equals("on")));
            case "sync" -> broadcast(PacketType.PLAYER_SYNC_REQUEST, null);
            case "stop" -> send(proxies.get(words[1]), PacketType.SERVER_STOP, null);
            default -> log("commands: maintenance on|off, sync, stop <proxy>");
        }
    }

    @Override
    protected synchronized void channelRead0(ChannelHandlerContext ctx, PacketContainer container) {
        log("got " + container);
        Object packet = container.getPacket();
        switch (container.getPacketType()) {
            case SERVER_ONLINE -> online(ctx.channel(), (ServerOnlinePacket) packet);
            case SERVER_STOP -> {
                String proxy = ((ServerStopPacket) packet).getName();
                proxies.remove(proxy);
                players.values().removeIf(player -> player.getProxyServer().getName().equals(proxy));
                broadcastState();
            }
            case PLAYER_JOIN -> {
                PlayerCloudJoinPacket join = (PlayerCloudJoinPacket) packet;
                players.put(join.getUuid(), new Player(join.getName(), join.getUuid(), servers.get(join.getServerName()),
                        servers.get(join.getProxyName()), join.getLogin()));
                broadcastState();
            }
            case PLAYER_SERVER_CHANGE -> {
                PlayerServerChangePacket change = (PlayerServerChangePacket) packet;
                Player player = players.get(change.getUuid());
                if (player != null) {
                    players.put(player.getUuid(), new Player(player.getName(), player.getUuid(), servers.get(change.getServerName()),
                            player.getProxyServer(), player.getLogin()));
                    broadcastState();
                }
            }
            case PLAYER_QUIT -> {
                players.remove(((PlayerProxyDisconnectPacket) packet).getUuid());
                broadcastState();
            }
            case API_REQUEST -> {
                ApiRequestPacket request = (ApiRequestPacket) packet;
                try {
                    send(ctx.channel(), PacketType.API_RESPONSE, new ApiResponsePacket(request.getId(), answer(request.getMethod(), request.getArgs()), null));
                } catch (RuntimeException e) {
                    send(ctx.channel(), PacketType.API_RESPONSE, new ApiResponsePacket(request.getId(), null, e));
                }
            }
            default -> { }
        }
    }

    @Override
    public synchronized void channelInactive(ChannelHandlerContext ctx) {
        proxies.values().remove(ctx.channel());
    }

    private void online(Channel channel, ServerOnlinePacket online) {
        if (!setup.token().equals(online.getToken())) {
            log("refused " + online.getName() + ": wrong token");
            channel.close();
            return;
        }
        proxies.put(online.getName(), channel);
        send(channel, PacketType.SYNC_MESSAGES, new PluginMessageConfig(setup.messages()));
        servers.values().stream().filter(WrapperServer::isBackend)
                .forEach(server -> send(channel, PacketType.PROXY_ADD_SERVER, addPacket(server)));
        broadcastState();
    }

    private Object answer(String method, Object[] args) {
        return switch (method) {
            case "getServerGroups" -> groups.values().toArray(ServerGroup[]::new);
            case "getServerGroup" -> group((String) args[0]);
            case "getPlayers" -> players.values().toArray(Player[]::new);
            case "getPlayer" -> player((String) args[0]);
            case "getAllServers" -> servers.values().toArray(Server[]::new);
            case "getServer" -> server((String) args[0]);
            case "getWrappers" -> wrappers.values().toArray(Wrapper[]::new);
            case "getWrapper" -> wrapper((String) args[0]);
            case "startServer" -> startServers(group((String) args[0]), (int) args[1]);
            case "stopServer" -> removeServer(server((String) args[0]));
            case "executeOnServer" -> {
                log(server((String) args[0]).getName() + " executes: " + args[1]);
                yield null;
            }
            case "stopWrapper" -> {
                Wrapper wrapper = wrapper((String) args[0]);
                wrapper.setOnline(false);
                servers.values().stream().filter(server -> server.getWrapper() == wrapper && isBackend(server)).toList().forEach(this::removeServer);
                broadcastState();
                yield null;
            }
            case "kick" -> toProxyOf(args[0], PacketType.PLAYER_KICK, new PlayerKickPacket((UUID) args[0], (String) args[1]));
            case "sendMessage" -> toProxyOf(args[0], PacketType.PLAYER_SEND_MESSAGE, new PlayerMessagePacket((UUID) args[0], (String) args[1]));
            case "connect" -> toProxyOf(args[0], PacketType.PLAYER_CHANGE_SERVER, new PlayerChangeServerPacket((UUID) args[0], (String) args[1]));
            case "getLocation" -> {
                Player player = player(args[0].toString());
                yield new ServerLocation(player.getProxyServer().getName(), player.getServer().getName());
            }
            default -> throw new UnsupportedOperationException(method);
        };
    }

    private Player player(String nameOrUuid) {
        return players.values().stream()
                .filter(player -> player.getName().equals(nameOrUuid) || player.getUuid().toString().equals(nameOrUuid))
                .findFirst().orElseThrow(() -> new PlayerNotFoundException(nameOrUuid));
    }

    private ServerGroup group(String name) {
        return find(groups, name, ServerGroupNotFoundException::new);
    }

    private Server server(String name) {
        return find(servers, name, ServerNotFoundException::new);
    }

    private Wrapper wrapper(String name) {
        return find(wrappers, name, WrapperNotFoundException::new);
    }

    private static <T> T find(Map<String, T> known, String name, Function<String, RuntimeException> notFound) {
        T found = known.get(name);
        if (found == null) {
            throw notFound.apply(name);
        }
        return found;
    }

    private Server addServer(String name, ServerGroup group, int port) {
        Wrapper wrapper = group.getWrapper() == null
                ? wrappers.values().stream().filter(Wrapper::isOnline).findFirst().orElseThrow()
                : wrapper(group.getWrapper());
        Server server = new Server(name, group, wrapper, port, "ONLINE");
        servers.put(name, server);
        return server;
    }

    /** Servers are named after their group with the next free number, on the next free port. */
    private Object startServers(ServerGroup group, int amount) {
        if (group.getWrapper() != null && !wrapper(group.getWrapper()).isOnline()) {
            throw new IllegalStateException("The wrapper " + group.getWrapper() + " is offline");
        }
        for (int i = 0; i < amount; i++) {
            int number = 1;
            while (servers.containsKey(group.getName() + "-" + number)) {
                number++;
            }
            int port = servers.values().stream().mapToInt(Server::getPort).max().orElse(30000) + 1;
            Server server = addServer(group.getName() + "-" + number, group, port);
            broadcast(PacketType.PROXY_ADD_SERVER, addPacket(server));
        }
        broadcastState();
        return null;
    }

    private Object removeServer(Server server) {
        servers.remove(server.getName());
        broadcast(PacketType.PROXY_REMOVE_SERVER, new ProxyRemoveServerPacket(server.getName()));
        broadcastState();
        return null;
    }

    /** A game server or lobby, not a proxy's own entry: what the proxies register, and what a wrapper stop ends. */
    private static boolean isBackend(Server server) {
        return server.getServerGroup().getType() != ServerType.PROXY;
    }

    private static ProxyAddServerPacket addPacket(Server server) {
        return new ProxyAddServerPacket(server.getName(), "127.0.0.1", server.getPort(), server.getServerGroup().getType() == ServerType.LOBBY);
    }

    /** Hands a player's order to the proxy that the player is on. */
    private Object toProxyOf(Object uuid, PacketType type, Object packet) {
        send(proxies.get(player(uuid.toString()).getProxyServer().getName()), type, packet);
        return null;
    }

    private void broadcastState() {
        broadcast(PacketType.CLOUD_STATE, new CloudStatePacket(players.values().toArray(Player[]::new),
                servers.values().toArray(Server[]::new), wrappers.values().toArray(Wrapper[]::new)));
    }

    private void broadcast(PacketType type, Object packet) {
        proxies.values().forEach(channel -> send(channel, type, packet));
    }

    private void send(Channel channel, PacketType type, Object packet) {
        if (channel != null) {
            channel.writeAndFlush(new PacketContainer(type, packet));
        }
    }
}

/*
 * Handles packets arriving from the wrapper connection by queuing each message on this handler's
 * SerialExecutor, so the handling code runs inside tasks rather than directly in channelRead0.
 * Each known packet type updates proxy state: registered servers and fallbacks, player kicks,
 * messages and server switches, message texts or the maintenance flag. After that, the packet is
 * also handed to the TordaLorApi. channelActive creates that API and announces the proxy with
 * SERVER_ONLINE. channelUnregistered reports the lost link to WrapperReconnect unless a
 * SERVER_STOP packet has already marked the proxy as stopping.
 */
package de.tordalor.proxy.bungee.networking;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.config.MessageKey;
import de.tordalor.core.config.PluginMessageConfig;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.SerialExecutor;
import de.tordalor.core.network.packets.MaintenanceModeChangePacket;
import de.tordalor.core.network.packets.PlayerChangeServerPacket;
import de.tordalor.core.network.packets.PlayerCloudJoinPacket;
import de.tordalor.core.network.packets.PlayerKickPacket;
import de.tordalor.core.network.packets.PlayerMessagePacket;
import de.tordalor.core.network.packets.ProxyAddServerPacket;
import de.tordalor.core.network.packets.ProxyRemoveServerPacket;
import de.tordalor.core.network.packets.ServerOnlinePacket;
import de.tordalor.proxy.bungee.BungeeProxy;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.common.config.PluginMessages;
import de.tordalor.proxy.common.messages.MessageParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;

import org.jetbrains.annotations.NotNull;

public class ServerHandler extends SimpleChannelInboundHandler<Object> {
    /**
     * Each handler has its own queue, and every packet this channel receives goes through it.
     */
    private final SerialExecutor packetQueue = new SerialExecutor();
    /**
     * Written inside queued tasks and read in channelUnregistered, which may run on another
     * thread. volatile makes the write visible there.
     */
    private volatile boolean isStopping = false;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        packetQueue.execute(() -> {
            try {
                // Any message that is not a PacketContainer throws ClassCastException here. The
                // catch below prints it, and that message never reaches the API.
                final var packetContainer = (PacketContainer) msg;
                final var proxy = BungeeProxy.getInstance();

                // Packet types without a case skip the switch and are only forwarded to the API
                // afterwards.
                switch (packetContainer.getPacketType()) {
                    case SERVER_STOP:
                        proxy.getLogger().info("Server got stopped from Wrapper");
                        // Set before shutdownServer, so the channel unregistering during shutdown
                        // is not reported as a lost connection.
                        this.isStopping = true;
                        BungeeProxy.getInstance().shutdownServer();
                        break;
                    case PROXY_ADD_SERVER:
                        ProxyAddServerPacket serverAddPacket = (ProxyAddServerPacket) packetContainer.getPacket();
                        // The InetSocketAddress(String, int) constructor tries to resolve the host
                        // name. equals on the next lines then compares the resulting addresses.
                        InetSocketAddress address = new InetSocketAddress(serverAddPacket.getAddress(), serverAddPacket.getPort());
                        ServerInfo known = proxy.getServer().getServers().get(serverAddPacket.getName());
                        // A repeated announcement with the same name and address changes nothing:
                        // no log line and no admin notice. If the same name arrives with a
                        // different port, the entry is rebuilt.
                        if (known == null || !address.equals(known.getSocketAddress())) {
                            proxy.getLogger().info("Registered Server: " + serverAddPacket.getName());
                            // Arguments are name, address, motd and restricted. The server name
                            // doubles as its motd, and the server is not restricted.
                            ServerInfo serverInfo = proxy.getServer().constructServerInfo(
                                    serverAddPacket.getName(),
                                    address,
                                    serverAddPacket.getName(),
                                    false
                            );
                            // put replaces an earlier entry with the same name, so a server that
                            // moved is reached at its new address; its old entry leaves the fallbacks.
                            proxy.getServer().getServers().put(serverAddPacket.getName(), serverInfo);
                            if (known != null) proxy.getLogin().removeFallbackServer(known);
                            // Fallback status comes only from this packet. A replaced server that
                            // was a fallback is added back only if the new packet also flags it.
                            if (serverAddPacket.isFallback()) {
                                proxy.getLogin().addFallbackServer(serverInfo);
                            }

                            // Notify admins
                            proxy.getServer().getPlayers().stream()
                                    .filter(player -> player.hasPermission("tordalor.notify.server.online"))
                                    .forEach(player -> BungeeText.send(player,
                                            PluginMessages.getInstance().getMessage(
                                                    MessageKey.PLAYER_NOTIFY_SERVER_ONLINE,
                                                    Placeholder.parsed("server", serverAddPacket.getName())
                                            )
                                    ));
                        }
                        break;
                    case PLAYER_SYNC_REQUEST:
                        // Answers a sync request with one PLAYER_JOIN per connected player. The
                        // join time sent is the current time, not when the player actually joined.
                        proxy.getServer().getPlayers().stream()
                                .filter(player -> player.getServer() != null) // Do not register players that are pending
                                .forEach(player -> proxy.writePacket(new PacketContainer(
                                        PacketType.PLAYER_JOIN,
                                        new PlayerCloudJoinPacket(
                                                player.getName(),
                                                player.getUniqueId(),
                                                System.currentTimeMillis(),
                                                player.getServer().getInfo().getName(),
                                                proxy.getServerName()
                                        )
                                )));
                        break;
                    case PROXY_REMOVE_SERVER:
                        ProxyRemoveServerPacket proxyRemoveServerPacket = (ProxyRemoveServerPacket) packetContainer.getPacket();
                        proxy.getLogger().info("Unregistered Server: " + proxyRemoveServerPacket.getName());
                        // The log line above is written even for an unknown name. In that case
                        // nothing is removed and no admins are notified.
                        ServerInfo serverInfo = proxy.getServer().getServerInfo(proxyRemoveServerPacket.getName());
                        if (serverInfo != null) {
                            proxy.getServer().getServers().remove(serverInfo.getName());
                            // A server is only taken off the fallback list when it is on it.
                            if (proxy.getLogin().getFallbackServers().contains(serverInfo)) {
                                proxy.getLogin().removeFallbackServer(serverInfo);
                            }

                            // Notify admins
                            proxy.getServer().getPlayers().stream()
                                    .filter(player -> player.hasPermission("tordalor.notify.server.offline"))
                                    .forEach(player -> BungeeText.send(player,
                                            PluginMessages.getInstance().getMessage(
                                                    MessageKey.PLAYER_NOTIFY_SERVER_OFFLINE,
                                                    Placeholder.parsed("server", proxyRemoveServerPacket.getName())
                                            )
                                    ));
                        }
                        break;
                    case PLAYER_KICK:
                        PlayerKickPacket playerKickPacket = (PlayerKickPacket) packetContainer.getPacket();
                        // The kick text is run through MessageParser before the lookup. If the
                        // player is not on this proxy, the kick is dropped.
                        BaseComponent[] kickMessage = BungeeText.of(MessageParser.parse(playerKickPacket.getMessage()));
                        ProxiedPlayer player = proxy.getServer().getPlayer(playerKickPacket.getUuid());
                        if (player != null) {
                            player.disconnect(kickMessage);
                        }
                        break;
                    case PLAYER_SEND_MESSAGE:
                        PlayerMessagePacket playerMessagePacket = (PlayerMessagePacket) packetContainer.getPacket();
                        player = proxy.getServer().getPlayer(playerMessagePacket.getUuid());
                        if (player != null) {
                            // Chat messages arrive as Adventure JSON and are deserialized with
                            // Gson, unlike kick texts, which go through MessageParser.
                            BungeeText.send(player, GsonComponentSerializer.gson().deserialize(playerMessagePacket.getMessage()));
                        }
                        break;
                    case PLAYER_CHANGE_SERVER:
                        PlayerChangeServerPacket playerChangeServerPacket = (PlayerChangeServerPacket) packetContainer.getPacket();
                        player = proxy.getServer().getPlayer(playerChangeServerPacket.getUuid());
                        if (player != null) {
                            var info = proxy.getServer().getServerInfo(playerChangeServerPacket.getServerName());
                            // If the named target server is not registered, the switch request is
                            // silently ignored.
                            if (info != null) player.connect(info, ServerConnectEvent.Reason.PLUGIN);
                        }
                        break;
                    case SYNC_MESSAGES:
                        // Merges the new texts into the existing ones; see
                        // PluginMessages.updateMessages.
                        PluginMessages.getInstance().updateMessages((PluginMessageConfig) packetContainer.getPacket());
                        break;
                    case MAINTENANCE_CHANGE:
                        CommonSettings.getInstance().setMaintenance(((MaintenanceModeChangePacket) packetContainer.getPacket()).value());
                        break;
                }
                // Runs after the switch, so API listeners see the proxy state already updated by
                // this packet.
                BungeeProxy.getInstance().getTordaLorApi().receivePacket(packetContainer);
            } catch (Exception exception) {
                // A failure is only printed. The finally block still runs, and the queue moves on
                // to the next packet.
                exception.printStackTrace();
            } finally {
                // Releases the message after the task finishes, whether or not handling threw. For
                // a msg that is not ReferenceCounted, this call does nothing.
                ReferenceCountUtil.release(msg);
            }
        });
    }

    @Override
    public void channelActive(@NotNull ChannelHandlerContext ctx) {
        final var serverName = BungeeProxy.getInstance().getServerName();
        // Tells the reconnect logic the link is up before the API and the SERVER_ONLINE packet are
        // set up.
        BungeeProxy.getInstance().getWrapperReconnect().connected();
        // Replaces any API from an earlier connection with one bound to this channel.
        BungeeProxy.getInstance().setTordaLorApi(TordaLorApi.connect(ctx.channel(), 100, serverName));

        // The online packet carries the proxy's name and the wrapper token from its configuration.
        PacketContainer container = new PacketContainer(
                PacketType.SERVER_ONLINE,
                new ServerOnlinePacket(
                        serverName,
                        BungeeProxy.getInstance().getWrapperToken()
                ));
        ctx.channel().writeAndFlush(container);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // Only an unexpected loss is reported. After SERVER_STOP, isStopping keeps the reconnect
        // logic from being triggered.
        if (!isStopping) BungeeProxy.getInstance().getWrapperReconnect().lost();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // I/O errors close the channel, which later unregisters it and can trigger a reconnect.
        // Other throwables are only printed, and the channel stays open.
        if (cause instanceof IOException) {
            ctx.close();
        } else cause.printStackTrace();
    }

}

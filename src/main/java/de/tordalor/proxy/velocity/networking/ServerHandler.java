/*
 * Handles the proxy's Netty connection to the wrapper. When the channel becomes active, it marks
 * the reconnect helper as connected, creates the API on that channel and announces itself with a
 * SERVER_ONLINE packet carrying the proxy name and wrapper token. Each incoming message is handled
 * in a task given to packetQueue. Known packet types register or drop backend servers, move, kick
 * or message players, or update messages and maintenance mode, and each packet handled without an
 * exception is then passed to the API. When the channel unregisters, the reconnect helper is told
 * the link was lost, unless a SERVER_STOP packet set the stopping flag first.
 */
package de.tordalor.proxy.velocity.networking;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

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
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.common.config.PluginMessages;
import de.tordalor.proxy.common.messages.MessageParser;
import de.tordalor.proxy.velocity.VelocityProxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.jetbrains.annotations.NotNull;

public class ServerHandler extends SimpleChannelInboundHandler<Object> {

    /**
     * Incoming packets are handled as tasks of this executor rather than directly inside
     * channelRead0.
     */
    private final SerialExecutor packetQueue = new SerialExecutor();
    /**
     * Set by SERVER_STOP inside a packetQueue task and read in channelUnregistered; volatile makes
     * the write visible to the reading thread, so a deliberate stop does not trigger a reconnect.
     */
    private volatile boolean isStopping = false;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // msg is captured by the task, and the finally below releases it once the task ends,
        // whether it finished or threw.
        packetQueue.execute(() -> {
            try{
                // A message that is not a PacketContainer throws here; the catch prints it, and it
                // never reaches the API.
                PacketContainer packetContainer = (PacketContainer) msg;
                VelocityProxy proxy = VelocityProxy.getInstance();

                switch (packetContainer.getPacketType()) {
                    case SERVER_STOP -> {
                        proxy.getLogger().info("Server got stopped from Wrapper");
                        // Set before shutdownServer, so that if the channel unregisters during or
                        // after the shutdown, channelUnregistered does not report a lost link.
                        isStopping = true;
                        VelocityProxy.getInstance().shutdownServer();
                    }
                    case PROXY_ADD_SERVER -> {
                        ProxyAddServerPacket serverAddPacket = (ProxyAddServerPacket) packetContainer.getPacket();
                        InetSocketAddress inetSocketAddress = new InetSocketAddress(serverAddPacket.getAddress(), serverAddPacket.getPort());
                        Optional<RegisteredServer> known = proxy.getServer().getServer(serverAddPacket.getName());
                        if(known.isPresent()){
                            // Same name and same address means nothing changed: break leaves only
                            // the switch, so there is no log, fallback change or notice, but the
                            // packet still goes to the API below.
                            if(known.get().getServerInfo().getAddress().equals(inetSocketAddress)) break;
                            // A server that moved is registered anew at its new address, and its
                            // old entry leaves the fallbacks.
                            proxy.getServer().unregisterServer(known.get().getServerInfo());
                            proxy.getLogin().removeFallbackServer(known.get());
                        }

                        proxy.getLogger().info("Registered Server: " + serverAddPacket.getName());
                        RegisteredServer registeredServer = proxy.getServer().registerServer(new ServerInfo(serverAddPacket.getName(), inetSocketAddress));
                        // Only servers flagged as fallback become candidates for initial joins in
                        // Login.
                        if(serverAddPacket.isFallback()){
                            proxy.getLogin().addFallbackServer(registeredServer);
                        }
                        proxy.getServer().getAllPlayers().stream().filter(player -> player.hasPermission("tordalor.notify.server.online")).forEach(player -> {
                            player.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOTIFY_SERVER_ONLINE, Placeholder.parsed("server", registeredServer.getServerInfo().getName())));
                        });
                    }

                    // Resends a PLAYER_JOIN for each player currently on a backend server, stamped
                    // with the current time rather than their join time; players still connecting
                    // have no current server and are skipped.
                    case PLAYER_SYNC_REQUEST -> {
                        proxy.getServer().getAllPlayers().forEach(player -> {
                            player.getCurrentServer().ifPresent(server -> {
                                proxy.writePacket(new PacketContainer(PacketType.PLAYER_JOIN, new PlayerCloudJoinPacket(
                                        player.getUsername(),
                                        player.getUniqueId(),
                                        System.currentTimeMillis(),
                                        server.getServerInfo().getName(),
                                        proxy.getServerName())));
                            });
                        });
                    }
                    case PROXY_REMOVE_SERVER -> {
                        ProxyRemoveServerPacket proxyRemoveServerPacket = (ProxyRemoveServerPacket) packetContainer.getPacket();
                        // Logged even when no server by that name is registered; unregistering,
                        // fallback removal and notices happen only if it is.
                        proxy.getLogger().info("Unregistered Server: " + proxyRemoveServerPacket.getName());
                        proxy.getServer().getServer(proxyRemoveServerPacket.getName()).ifPresent(registeredServer -> {
                            proxy.getServer().unregisterServer(registeredServer.getServerInfo());
                            if(proxy.getLogin().getFallbackServers().contains(registeredServer)){
                                proxy.getLogin().removeFallbackServer(registeredServer);
                            }
                            proxy.getServer().getAllPlayers().stream().filter(player -> player.hasPermission("tordalor.notify.server.offline")).forEach(player -> {
                                player.sendMessage(PluginMessages.getInstance().getMessage(MessageKey.PLAYER_NOTIFY_SERVER_OFFLINE, Placeholder.parsed("server", registeredServer.getServerInfo().getName())));
                            });
                        });
                    }
                    case PLAYER_KICK -> {
                        PlayerKickPacket playerKickPacket = (PlayerKickPacket) packetContainer.getPacket();
                        // Kick text goes through MessageParser, while PLAYER_SEND_MESSAGE below
                        // expects a Gson JSON component; an unknown UUID drops either packet.
                        proxy.getServer().getPlayer(playerKickPacket.getUuid())
                                .ifPresent(player -> player.disconnect(MessageParser.parse(playerKickPacket.getMessage())));
                    }
                    case PLAYER_SEND_MESSAGE -> {
                        PlayerMessagePacket playerMessagePacket = (PlayerMessagePacket) packetContainer.getPacket();
                        proxy.getServer().getPlayer(playerMessagePacket.getUuid())
                                .ifPresent(player -> player.sendMessage(GsonComponentSerializer.gson().deserialize(playerMessagePacket.getMessage())));
                    }
                    case PLAYER_CHANGE_SERVER -> {
                        PlayerChangeServerPacket playerChangeServerPacket = (PlayerChangeServerPacket) packetContainer.getPacket();
                        // Both the player and the target server must be registered, otherwise the
                        // request is dropped; the future from connect() is not awaited, so the
                        // outcome is not checked here.
                        proxy.getServer().getPlayer(playerChangeServerPacket.getUuid())
                                .ifPresent(player -> proxy.getServer().getServer(playerChangeServerPacket.getServerName())
                                        .ifPresent(server ->  player.createConnectionRequest(server).connect()));
                    }
                    case SYNC_MESSAGES -> {
                        // The packet itself is the message config and is handed whole to
                        // PluginMessages.
                        PluginMessages.getInstance().updateMessages((PluginMessageConfig) packetContainer.getPacket());
                    }
                    case MAINTENANCE_CHANGE -> {
                        MaintenanceModeChangePacket maintenanceModeChangePacket = (MaintenanceModeChangePacket) packetContainer.getPacket();
                        // Only the flag changes; players already online stay, and Login checks the
                        // flag at each initial server choice.
                        CommonSettings.getInstance().setMaintenance(maintenanceModeChangePacket.value());
                    }
                }
                // Runs after the switch for handled and unhandled types alike, so the API sees
                // every packet that got this far without an exception.
                proxy.getTordaLorApi().receivePacket(packetContainer);
            }catch(Exception exception){
                exception.printStackTrace();
            }finally {
                ReferenceCountUtil.release(msg);
            }
        });
    }

    @Override
    public void channelActive(@NotNull ChannelHandlerContext ctx) {
        String serverName = VelocityProxy.getInstance().getServerName();

        VelocityProxy.getInstance().getWrapperReconnect().connected();
        // The API is created on this channel before SERVER_ONLINE is written; from then on Login's
        // ping handler applies the player cap.
        VelocityProxy.getInstance().setTordaLorApi(TordaLorApi.connect(ctx.channel(), 100, serverName));

        // Announces this proxy by name together with the wrapper token, as the first packet this
        // handler writes.
        PacketContainer container = new PacketContainer(PacketType.SERVER_ONLINE, new ServerOnlinePacket(serverName, VelocityProxy.getInstance().getWrapperToken()));
        ctx.channel().writeAndFlush(container);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // An unplanned unregister starts the reconnect helper, while after SERVER_STOP the helper
        // is left alone.
        if (!isStopping) {
            VelocityProxy.getInstance().getWrapperReconnect().lost();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // I/O errors close the channel, which then unregisters and, unless stopping, reports the
        // link as lost; other errors are only printed and leave the channel open.
        if (cause instanceof IOException) {
            ctx.close();
            return;
        }
        cause.printStackTrace();
    }

}

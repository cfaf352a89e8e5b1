/*
 * Proxy listener that keeps a list of fallback servers and routes players who join, are kicked or
 * are redirected to the least-populated one. It also fills in server-list pings and reports joins,
 * server switches and quits as packets through BungeeProxy.writePacket. The list changes only
 * through addFallbackServer and removeFallbackServer, and it is read by getFallbackServer for both
 * connect routing and the hub command. The two ServerSwitchEvent handlers split on whether a
 * previous server exists, so each switch sends either a join packet or a change packet.
 */
package de.tordalor.proxy.bungee.listener;

import de.tordalor.core.config.MessageKey;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.PlayerCloudJoinPacket;
import de.tordalor.core.network.packets.PlayerProxyDisconnectPacket;
import de.tordalor.core.network.packets.PlayerServerChangePacket;
import de.tordalor.proxy.bungee.BungeeProxy;
import de.tordalor.proxy.bungee.BungeeText;
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.common.config.PluginMessages;

import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

@Getter
public class Login implements Listener {

    /**
     * Copy-on-write, so streams over it in event handlers see a stable snapshot while servers are
     * added or removed. Entries are compared with ServerInfo.equals.
     */
    private final CopyOnWriteArrayList<ServerInfo> fallbackServers = new CopyOnWriteArrayList<>();

    /**
     * Keeps one entry per server by checking contains first, so a repeated add does nothing.
     */
    public void addFallbackServer(final ServerInfo server) {
        if (!this.fallbackServers.contains(server)) this.fallbackServers.add(server);
    }

    /**
     * Removing a server that is not in the list leaves it unchanged.
     */
    public void removeFallbackServer(final ServerInfo server) {
        this.fallbackServers.remove(server);
    }

    public Optional<ServerInfo> getFallbackServer() {
        // Picks the fallback server with the fewest players by recounting every proxy player on
        // each call, so the cost grows with players times servers. Players not yet on a server
        // (such as the one being routed) are not counted. An empty list yields an empty Optional.
        return this.fallbackServers.stream().min(Comparator.comparingLong(value -> BungeeProxy.getInstance().getServer().getPlayers().stream().filter(player -> player.getServer() != null && player.getServer().getInfo().equals(value)).count()));
    }

    /**
     * Replaces the ping description with the configured MOTD only when one is set. The displayed
     * player cap comes from this proxy's own server group, and only when the API exists and holds
     * this server in its cache, otherwise the proxy's defaults stay.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void on(final ProxyPingEvent event) {
        PluginMessages.getInstance().getMotd().ifPresent(motd -> {
            event.getResponse().setDescriptionComponent(new TextComponent(BungeeText.of(motd)));
        });

        // A null API leaves the maximum player count as the proxy reported it.
        if (BungeeProxy.getInstance().getTordaLorApi() != null) {
            BungeeProxy.getInstance().getTordaLorApi().getCachedServer(BungeeProxy.getInstance().getServerName()).ifPresent(server -> {
                event.getResponse().getPlayers().setMax(server.getServerGroup().getMaxPlayers());
            });
        }
    }

    /**
     * Only these four reasons, where the proxy itself picks the destination, are rerouted. Other
     * connects, such as a switch the player asked for, keep their target.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChooseInitialServer(final ServerConnectEvent event) {
        if (event.getReason() == ServerConnectEvent.Reason.LOBBY_FALLBACK ||
                event.getReason() == ServerConnectEvent.Reason.KICK_REDIRECT ||
                event.getReason() == ServerConnectEvent.Reason.JOIN_PROXY ||
                event.getReason() == ServerConnectEvent.Reason.SERVER_DOWN_REDIRECT) {

            // Maintenance is checked before routing, so a player without tordalor.maintenance.join
            // is disconnected with the maintenance text and is never sent to a server.
            if (CommonSettings.getInstance().isMaintenance() && !event.getPlayer().hasPermission("tordalor.maintenance.join")) {
                final BaseComponent[] maintenanceMessage = BungeeText.of(PluginMessages.getInstance().getMessage(MessageKey.KICK_SERVER_MAINTENANCE));
                event.getPlayer().disconnect(maintenanceMessage);
                return;
            }

            // Overrides the target the proxy chose with the least-filled fallback. With no
            // fallback registered, the player is disconnected instead of being left on the default
            // target.
            getFallbackServer().ifPresentOrElse(event::setTarget, () -> {
                final BaseComponent[] noServerMessage = BungeeText.of(PluginMessages.getInstance().getMessage(MessageKey.KICK_NO_SERVER_FOUND));
                event.getPlayer().disconnect(noServerMessage);
            });
        }


    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerJoin(final ServerSwitchEvent event) {
        // The join is reported once the player has landed: at PostLoginEvent the player has no
        // server yet, so the first switch (no previous server) is taken as the join.
        if (event.getFrom() != null) return;
        final ProxiedPlayer player = event.getPlayer();
        // At switch time getServer() is the server just joined, so the packet carries that name,
        // this proxy's name and a millisecond timestamp.
        PlayerCloudJoinPacket playerCloudJoinPacket = new PlayerCloudJoinPacket(player.getName(), player.getUniqueId(), System.currentTimeMillis(), event.getPlayer().getServer().getInfo().getName(), BungeeProxy.getInstance().getServerName());
        PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_JOIN, playerCloudJoinPacket);
        BungeeProxy.getInstance().writePacket(packetContainer);
    }

    /**
     * Every proxy disconnect sends a quit packet keyed only by UUID, whichever server the player
     * was on.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerDisconnect(final PlayerDisconnectEvent event) {
        final ProxiedPlayer player = event.getPlayer();
        PlayerProxyDisconnectPacket playerProxyDisconnectPacket = new PlayerProxyDisconnectPacket(player.getUniqueId());
        PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_QUIT, playerProxyDisconnectPacket);
        BungeeProxy.getInstance().writePacket(packetContainer);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerSwitch(final ServerSwitchEvent event) {
        final ProxiedPlayer player = event.getPlayer();
        // The first connection after login has no previous server. That join is reported by the
        // PLAYER_JOIN packet of onServerJoin, so only real switches send a change packet.
        if (event.getFrom() == null) return;
        // player.getServer() already points at the new server here, so the packet names the
        // destination rather than the server that was left.
        PlayerServerChangePacket playerServerChangePacket = new PlayerServerChangePacket(player.getUniqueId(), player.getServer().getInfo().getName());
        PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_SERVER_CHANGE, playerServerChangePacket);
        BungeeProxy.getInstance().writePacket(packetContainer);
    }

}

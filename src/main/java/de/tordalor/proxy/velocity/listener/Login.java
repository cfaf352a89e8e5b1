/*
 * Tracks which backend servers can take newly joining players, and reports player movements on the
 * proxy over the wrapper connection. Fallback servers are added and removed from outside, such as
 * by the server handler on add and remove packets. The join handler picks the fallback with the
 * fewest players as a player's first server and sends a PLAYER_JOIN packet. Later server switches
 * and disconnects send PLAYER_SERVER_CHANGE and PLAYER_QUIT packets through
 * VelocityProxy.writePacket. The ping handler rewrites the server list entry with the configured
 * MOTD and the player cap of this proxy's server group.
 */
package de.tordalor.proxy.velocity.listener;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import de.tordalor.core.config.MessageKey;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.PlayerCloudJoinPacket;
import de.tordalor.core.network.packets.PlayerProxyDisconnectPacket;
import de.tordalor.core.network.packets.PlayerServerChangePacket;
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.common.config.PluginMessages;
import de.tordalor.proxy.velocity.VelocityProxy;

import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

public class Login {

    /**
     * Copy-on-write, so fallback lookups from join events can iterate while wrapper packets add or
     * remove servers; the Lombok getter hands out this live list, not a copy.
     */
    @Getter
    private final CopyOnWriteArrayList<RegisteredServer> fallbackServers = new CopyOnWriteArrayList<>();

    /**
     * A server already in the list is skipped, so repeated adds of the same server leave one
     * entry.
     */
    public void addFallbackServer(RegisteredServer registeredServer){
        if(!fallbackServers.contains(registeredServer)){
            fallbackServers.add(registeredServer);
        }
    }

    public void removeFallbackServer(RegisteredServer registeredServer){
        fallbackServers.remove(registeredServer);
    }

    /**
     * Picks the server with the fewest connected players, e.g. A with 3 and B with 1 gives B; an
     * empty list gives an empty Optional, which makes the join handler kick the player.
     */
    public Optional<RegisteredServer> getFallbackServer(){
        return fallbackServers.stream().min(Comparator.comparingInt(value -> value.getPlayersConnected().size()));
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        // Players without the maintenance permission are kicked before any server is chosen, so no
        // join packet is sent for them.
        if(CommonSettings.getInstance().isMaintenance() && !event.getPlayer().hasPermission("tordalor.maintenance.join")){
            event.getPlayer().disconnect(PluginMessages.getInstance().getMessage(MessageKey.KICK_SERVER_MAINTENANCE));
            return;
        }

        // The join packet is sent only once a server is set, carrying the name, the UUID, the
        // current time, the chosen server and this proxy's name.
        getFallbackServer().ifPresentOrElse(server -> {
            event.setInitialServer(server);
            Player player = event.getPlayer();
            PlayerCloudJoinPacket playerCloudJoinPacket = new PlayerCloudJoinPacket(player.getUsername(), player.getUniqueId(), System.currentTimeMillis(), server.getServerInfo().getName(), VelocityProxy.getInstance().getServerName());
            PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_JOIN, playerCloudJoinPacket);
            VelocityProxy.getInstance().writePacket(packetContainer);
        }, () -> {
            event.getPlayer().disconnect(PluginMessages.getInstance().getMessage(MessageKey.KICK_NO_SERVER_FOUND));
        });
    }

    @Subscribe(order = PostOrder.FIRST)
    public void on(ServerPostConnectEvent event){
        Player player = event.getPlayer();
        // Reports the server the player is on after a connect; if Velocity has no current server
        // for them, nothing is sent.
        player.getCurrentServer().ifPresent(server -> {
            PlayerServerChangePacket playerServerChangePacket = new PlayerServerChangePacket(player.getUniqueId(), server.getServerInfo().getName());
            PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_SERVER_CHANGE, playerServerChangePacket);
            VelocityProxy.getInstance().writePacket(packetContainer);
        });
    }

    @Subscribe(order = PostOrder.FIRST)
    public void on(ProxyPingEvent event){
        // Two separate rebuilds: the MOTD first, then the player cap, each starting from the ping
        // left by the step before, so both changes survive.
        PluginMessages.getInstance().getMotd().ifPresent(motd -> {
            event.setPing(event.getPing().asBuilder().description(motd).build());
        });

        // The API is only set once the wrapper channel is active, so pings before that keep the
        // default player cap.
        if(VelocityProxy.getInstance().getTordaLorApi() == null)
            return;

        // Looks up this proxy's own entry in the API cache and shows its server group's maximum as
        // the player cap.
        VelocityProxy.getInstance().getTordaLorApi().getCachedServer(VelocityProxy.getInstance().getServerName()).ifPresent(server -> {
            ServerPing ping = event.getPing().asBuilder().maximumPlayers(server.getServerGroup().getMaxPlayers()).build();
            event.setPing(ping);
        });
    }

    @Subscribe(order = PostOrder.FIRST)
    public void on(DisconnectEvent event){
        Player player = event.getPlayer();
        // Only the UUID is sent, marking the player as gone from this proxy.
        PlayerProxyDisconnectPacket playerProxyDisconnectPacket = new PlayerProxyDisconnectPacket(player.getUniqueId());
        PacketContainer packetContainer = new PacketContainer(PacketType.PLAYER_QUIT, playerProxyDisconnectPacket);
        VelocityProxy.getInstance().writePacket(packetContainer);
    }
}

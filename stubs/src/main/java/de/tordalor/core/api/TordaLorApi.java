package de.tordalor.core.api;

import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.ApiRequestPacket;
import de.tordalor.core.network.packets.ApiResponsePacket;
import de.tordalor.core.network.packets.CloudStatePacket;
import de.tordalor.core.server.ServerGroup;

import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/**
 * Stand-in for the cloud's core library: the client API over the channel to the wrapper. Each
 * request goes out with an id, and its future is completed by the wrapper's answer, or fails with
 * the wrapper's error, when it cannot be sent or when no answer comes in time.
 */
public class TordaLorApi {

    @Getter
    private static TordaLorApi instance;

    private final Channel channel;
    private final int timeoutSeconds;
    @Getter
    private final String serverName;
    private final AtomicLong lastId = new AtomicLong();
    private final Map<Long, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
    private volatile CloudStatePacket state = new CloudStatePacket(new Player[0], new Server[0], new Wrapper[0]);

    private TordaLorApi(Channel channel, int timeoutSeconds, String serverName) {
        this.channel = channel;
        this.timeoutSeconds = timeoutSeconds;
        this.serverName = serverName;
    }

    /**
     * Binds the API to the channel; it is then the one that getInstance() gives.
     */
    public static TordaLorApi connect(Channel channel, int timeoutSeconds, String serverName) {
        instance = new TordaLorApi(channel, timeoutSeconds, serverName);
        return instance;
    }

    public void receivePacket(PacketContainer packetContainer) {
        if (packetContainer.getPacketType() == PacketType.CLOUD_STATE) {
            state = (CloudStatePacket) packetContainer.getPacket();
        } else if (packetContainer.getPacketType() == PacketType.API_RESPONSE) {
            ApiResponsePacket response = (ApiResponsePacket) packetContainer.getPacket();
            CompletableFuture<Object> future = pending.remove(response.getId());
            if (future != null && response.getError() != null) {
                future.completeExceptionally(response.getError());
            } else if (future != null) {
                future.complete(response.getResult());
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> CompletableFuture<T> request(String method, Object... args) {
        long id = lastId.incrementAndGet();
        CompletableFuture<Object> future = new CompletableFuture<>();
        pending.put(id, future);
        channel.writeAndFlush(new PacketContainer(PacketType.API_REQUEST, new ApiRequestPacket(id, method, args)))
                .addListener(write -> {
                    if (!write.isSuccess()) {
                        future.completeExceptionally(write.cause());
                    }
                });
        future.orTimeout(timeoutSeconds, TimeUnit.SECONDS).whenComplete((result, error) -> pending.remove(id));
        return (CompletableFuture<T>) future;
    }

    public CompletableFuture<ServerGroup[]> getServerGroups() {
        return request("getServerGroups");
    }

    public CompletableFuture<ServerGroup> getServerGroup(String name) {
        return request("getServerGroup", name);
    }

    public CompletableFuture<Player[]> getPlayers() {
        return request("getPlayers");
    }

    /**
     * The player of that name, or of that UUID's text.
     */
    public CompletableFuture<Player> getPlayer(String nameOrUuid) {
        return request("getPlayer", nameOrUuid);
    }

    public CompletableFuture<Player> getPlayer(UUID uuid) {
        return request("getPlayer", uuid.toString());
    }

    public CompletableFuture<Void> startServer(ServerGroup serverGroup, int amount) {
        return request("startServer", serverGroup.getName(), amount);
    }

    public CompletableFuture<Void> stopServer(String name) {
        return request("stopServer", name);
    }

    public CompletableFuture<Server> getServer(String name) {
        return request("getServer", name);
    }

    public CompletableFuture<Void> executeOnServer(Server server, String command) {
        return request("executeOnServer", server.getName(), command);
    }

    public CompletableFuture<Server[]> getAllServers() {
        return request("getAllServers");
    }

    public CompletableFuture<Wrapper[]> getWrappers() {
        return request("getWrappers");
    }

    public CompletableFuture<Wrapper> getWrapper(String name) {
        return request("getWrapper", name);
    }

    public CompletableFuture<Void> stopWrapper(Wrapper wrapper) {
        return request("stopWrapper", wrapper.getName());
    }

    public Collection<Player> getCachedPlayers() {
        return List.of(state.getPlayers());
    }

    public Collection<String> getAllServerNames() {
        return Arrays.stream(state.getServers()).map(Server::getName).toList();
    }

    public Collection<String> getAllWrapperNames() {
        return Arrays.stream(state.getWrappers()).map(Wrapper::getName).toList();
    }

    public Optional<Server> getCachedServer(String name) {
        return Arrays.stream(state.getServers()).filter(server -> server.getName().equals(name)).findFirst();
    }
}

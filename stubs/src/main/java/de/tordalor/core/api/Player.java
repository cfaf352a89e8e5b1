package de.tordalor.core.api;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.Value;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Stand-in for the cloud's core library: a player of the cloud. Its actions ask the wrapper,
 * which hands them to the proxy the player is on.
 */
@Value
public class Player implements Serializable {
    String name;
    UUID uuid;
    Server server;
    Server proxyServer;
    long login;

    public CompletableFuture<Void> kick(String message) {
        return TordaLorApi.getInstance().request("kick", uuid, message);
    }

    public CompletableFuture<Void> connect(String server) {
        return TordaLorApi.getInstance().request("connect", uuid, server);
    }

    public CompletableFuture<Void> sendMessage(Component message) {
        return TordaLorApi.getInstance().request("sendMessage", uuid, GsonComponentSerializer.gson().serialize(message));
    }

    public CompletableFuture<ServerLocation> getLocation() {
        return TordaLorApi.getInstance().request("getLocation", uuid);
    }
}

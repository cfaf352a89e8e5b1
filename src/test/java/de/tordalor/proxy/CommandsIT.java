/*
 * Drives the cloud command tree through the proxy console on both hosts and checks each reply.
 * Console.await only looks past the line it last matched, so the expected lines must arrive in the
 * order they are awaited. Every test starts from the sample cloud, which supplies the group,
 * server and wrapper names used here.
 */
package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The cloud commands with their not-found and load-failed replies, and the suggestions from the
 * cloud's state.
 */
class CommandsIT extends CloudTestBase {

    @ParameterizedTest
    @EnumSource(Host.class)
    void groupCommands(Host host) throws Exception {
        startCloud(host);
        proxy.send("cloud group list");
        proxy.await("[CONSOLE] Proxy wrapper Wrapper-1, PROXY, min 1, 512MB, args -XX:+UseG1GC");
        proxy.await("[CONSOLE] Lobby wrapper none, LOBBY, min 2, 1024MB");
        // The tordalor root gives the same group info reply as the cloud root used elsewhere, so
        // both labels reach one command.
        proxy.send("tordalor group info BedWars");
        proxy.await("[CONSOLE] Group BedWars: wrapper Wrapper-2, type SERVER, min servers 0, memory 2048MB, java args -Xss1M");
        proxy.send("cloud group info Nope");
        proxy.await("[CONSOLE] Group Nope not found");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void playerCommands(Host host) throws Exception {
        startCloud(host);
        proxy.send("cloud players list");
        proxy.await("[CONSOLE] No players online");
        String lobby = join("Alice", "");
        // Offline-mode players get a UUID derived from "OfflinePlayer:" plus the name, so this is
        // the UUID the host should have given Alice.
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        proxy.send("cloud players list");
        proxy.await("[CONSOLE] Alice (" + uuid + ") on " + lobby + " since ");
        // Info accepts the UUID as well as a name.
        proxy.send("cloud players info " + uuid);
        proxy.await("[CONSOLE] Player Alice: uuid " + uuid + ", server " + lobby);
        proxy.send("cloud players info Nobody");
        proxy.await("[CONSOLE] Player Nobody not found");
        // The test subcommand is exercised on Velocity only. It prints Alice's location as a
        // record naming the proxy and her lobby.
        if (host == Host.VELOCITY) {
            proxy.send("cloud players test Alice");
            proxy.await("[CONSOLE] ServerLocation[proxy=Proxy-1, server=" + lobby + "]");
        }
        proxy.send("cloud players kick Nobody bye");
        proxy.await("[CONSOLE] Player Nobody not found");
        // The reason is every word after the name, joined back with spaces.
        proxy.send("cloud players kick Alice Come back later");
        proxy.await("[Alice] disconnected: Come back later");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void serverCommands(Host host) throws Exception {
        startCloud(host);
        proxy.send("cloud server start Lobby 2");
        proxy.await("[CONSOLE] Starting 2 server(s) of Lobby");
        proxy.send("cloud server start BedWars 1");
        // BedWars exists, so the reply is the failure one rather than the not-found one that
        // follows for Nope.
        proxy.await("[CONSOLE] Could not start 1 server(s) of BedWars");
        proxy.send("cloud server start Nope 1");
        proxy.await("[CONSOLE] Group Nope not found");
        proxy.send("cloud server list");
        proxy.await("[CONSOLE] Proxy-1 of Proxy on Wrapper-1, port 25565, ONLINE");
        // The lobby list in the suggestions test shows the sample already has Lobby-1 and Lobby-2,
        // so the second of the two just started is Lobby-4. It must be listed after Proxy-1.
        proxy.await("[CONSOLE] Lobby-4 of Lobby on Wrapper-1, port 30004, ONLINE");
        proxy.send("cloud server stop Lobby-4");
        proxy.await("[CONSOLE] Stopping Lobby-4");
        // A second stop gives not-found, so the first stop already removed the server from what
        // the proxy knows.
        proxy.send("cloud server stop Lobby-4");
        proxy.await("[CONSOLE] Server Lobby-4 not found");
        proxy.send("cloud server execute Lobby-1 say hello there");
        proxy.await("[CONSOLE] Ran 'say hello there' on Lobby-1");
        // The wrapper's own console confirms the command arrived with its full text, not just that
        // the proxy replied.
        wrapper.await("Lobby-1 executes: say hello there");
        proxy.send("cloud server execute Nope say hi");
        proxy.await("[CONSOLE] Server Nope not found");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void wrapperCommands(Host host) throws Exception {
        startCloud(host);
        // Alice holds the offline-notify permission, so stopping Wrapper-1 surfaces as a notice
        // for Lobby-1. That notice is awaited before the console reply, so it must print first.
        join("Alice", "tordalor.notify.server.offline");
        proxy.send("cloud wrapper list");
        // Only the online wrapper lists load figures; the offline one's line stops after "online
        // false".
        proxy.await("[CONSOLE] Wrapper-1 online true, cpu 12.5%, used 3.2 GB, free 12.8 GB, total 16.0 GB");
        proxy.await("[CONSOLE] Wrapper-2 online false");
        proxy.send("cloud wrapper info Wrapper-2");
        proxy.await("[CONSOLE] Wrapper Wrapper-2: online false, cpu 0.0%");
        proxy.send("cloud wrapper info Nope");
        // The wrapper not-found reply is worded differently from the group, player and server
        // ones.
        proxy.await("[CONSOLE] No wrapper found");
        proxy.send("cloud wrapper stop Wrapper-1");
        proxy.await("[Alice] Server Lobby-1 is offline");
        proxy.await("[CONSOLE] Stopping wrapper Wrapper-1");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void suggestionsFollowTheCloudsState(Host host) throws Exception {
        startCloud(host);
        join("Alice", "");
        join("Albert", "");
        proxy.send("cloud server start Lobby 1");
        proxy.await("[CONSOLE] Starting 1 server(s) of Lobby");
        proxy.send("tab cloud server stop Lob");
        // One more lobby makes three.
        proxy.await("suggestions: Lobby-1, Lobby-2, Lobby-3");
        proxy.send("tab cloud server stop lob");
        // Matching is case-sensitive, so "lob" yields an empty list. assertEquals is needed
        // because awaiting the prefix alone would also match a non-empty line.
        assertEquals("suggestions: ", proxy.await("suggestions:"));
        proxy.send("tab cloud players info Al");
        // Players come back in the order they joined.
        proxy.await("suggestions: Alice, Albert");
        proxy.send("tab cloud wrapper stop Wrapper-");
        proxy.await("suggestions: Wrapper-1, Wrapper-2");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void requestsWithoutTheWrapperGiveTheLoadFailedReplies(Host host) throws Exception {
        startCloud(host);
        wrapper.close();
        // Waiting for the loss message ensures the requests below run while no wrapper is
        // connected.
        proxy.await("Lost the connection to the wrapper");
        proxy.send("cloud group list");
        proxy.await("[CONSOLE] The groups could not be loaded");
        proxy.send("cloud players info Alice");
        proxy.await("[CONSOLE] The players could not be loaded");
        proxy.send("cloud server list");
        proxy.await("[CONSOLE] The servers could not be loaded");
    }
}

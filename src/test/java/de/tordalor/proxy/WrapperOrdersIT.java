/*
 * Checks how the proxy handles what the wrapper announces and orders, on both hosts: servers added
 * and removed, orders for a player, sync requests, maintenance, the ping answer, and texts that
 * were never sent. Tests that need a changed setup or maintenance flag call startWrapper and
 * startProxy themselves rather than startCloud.
 */
package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * What the wrapper announces and orders, and what the proxy shows of it.
 */
class WrapperOrdersIT extends CloudTestBase {

    @ParameterizedTest
    @EnumSource(Host.class)
    void announcedServersAreRegisteredAndPermittedPlayersTold(Host host) throws Exception {
        startCloud(host);
        join("Alice", "tordalor.notify.server.online,tordalor.notify.server.offline");
        join("Bob", "");
        proxy.send("cloud server start Lobby 1");
        // Only Alice holds the notify permissions.
        proxy.await("[Alice] Server Lobby-3 is online");
        // Lobby-3 is a fallback now, and the emptiest one.
        assertEquals("Lobby-3", join("Carol", ""));

        proxy.send("cloud server stop Lobby-3");
        proxy.await("[Alice] Server Lobby-3 is offline");
        // Bob's lack of permission is checked over all output, covering both the online and the
        // offline notice.
        assertFalse(proxy.printed("[Bob] Server"));
        // No longer a fallback: Lobby-1 and Lobby-2 hold one player each.
        assertFalse(join("Dave", "").equals("Lobby-3"));
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void removingAServerTheProxyDoesNotKnowIsOnlyLogged(Host host) throws Exception {
        startCloud(host);
        join("Alice", "tordalor.notify.server.offline");
        proxy.send("cloud server stop Proxy-1");
        // The removal is logged and answered.
        proxy.await("Unregistered Server: Proxy-1");
        proxy.await("[CONSOLE] Stopping Proxy-1");
        // Alice gets no notice despite her offline permission.
        assertFalse(proxy.printed("[Alice] Server"));
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void wrapperOrdersForAPlayerAreCarriedOut(Host host) throws Exception {
        startCloud(host);
        join("Alice", "");
        // The move to a named server (PLAYER_CHANGE_SERVER) is what the hub command does: PlayersIT.
        if (host == Host.VELOCITY) {
            // The broadcast is exercised on Velocity only. Its MiniMessage tag is parsed away,
            // leaving plain text in Alice's output.
            proxy.send("cloud server broadcast Lobby <green>Hello all");
            proxy.await("[Alice] Hello all");
        }
        // The reason is parsed as MiniMessage, so red and bold leave no trace in the printed text.
        proxy.send("cloud players kick Alice <red>Bye <bold>now");
        proxy.await("[Alice] disconnected: Bye now");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void syncRequestAnnouncesThePlayersAgain(Host host) throws Exception {
        startCloud(host);
        join("Alice", "");
        wrapper.await("PlayerCloudJoinPacket(name=Alice");
        wrapper.send("sync");
        // await resumes after the first match, so this needs a new join packet sent for the sync.
        wrapper.await("PlayerCloudJoinPacket(name=Alice");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void maintenanceRefusesJoinsWithoutThePermission(Host host) throws Exception {
        startWrapper(Files.readString(SAMPLE.resolve("wrapper.json")));
        // true is written into cloud.json by startProxy's text replacement, so the proxy starts in
        // maintenance.
        startProxy(host, true);
        proxy.send("join Bob");
        proxy.await("[Bob] disconnected: The network is in maintenance");
        // With the maintenance permission, Alice gets in while the ping shows the maintenance
        // MOTD.
        join("Alice", "tordalor.maintenance.join");
        awaitPing("motd: Down for maintenance");

        wrapper.send("maintenance off");
        awaitPing("motd: A tordaLor network");
        // Bob now joins where the same join was refused before the wrapper lifted maintenance.
        join("Bob", "");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void pingShowsTheMotdAndTheGroupsMaxPlayers(Host host) throws Exception {
        startCloud(host);
        awaitPing("motd: A tordaLor network");
        awaitPing("max players: 250");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void textsNeverSyncedShowThePlaceholderAndTheMotdStays(Host host) throws Exception {
        // Drops the MOTD and no-players lines from the sample setup, so the wrapper never sends
        // those texts.
        startWrapper(Files.readString(SAMPLE.resolve("wrapper.json"))
                .replaceAll("\"(MOTD|NO_PLAYERS_ONLINE_MESSAGE)\": .*\n", ""));
        startProxy(host, false);
        proxy.send("cloud players list");
        proxy.await("[CONSOLE] MESSAGE NOT FOUND");
        proxy.send("ping");
        // The ping keeps a MOTD without the network's name, so the synced one never replaced it.
        assertFalse(proxy.await("motd: ").contains("tordaLor"));
    }
}

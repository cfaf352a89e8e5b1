/*
 * Checks on both hosts where joining players land, which packets the wrapper sees for joins,
 * server switches and quits, and how the command framework answers misuse. join() returns the
 * server a player connected to, so routing is asserted by comparing those names.
 */
package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Join routing, what the wrapper is told of players, and the hub command.
 */
class PlayersIT extends CloudTestBase {

    @ParameterizedTest
    @EnumSource(Host.class)
    void joinsGoToTheEmptiestLobbyAndNoLobbyMeansAKick(Host host) throws Exception {
        startCloud(host);
        String first = join("Alice", "tordalor.notify.server.offline");
        // Alice is on the first lobby, so Bob is sent to another.
        assertNotEquals(first, join("Bob", ""));
        proxy.send("quit Bob");
        // Once Bob quits, his lobby is empty again, and Carol again avoids Alice's.
        assertNotEquals(first, join("Carol", ""));

        proxy.send("cloud server stop Lobby-1");
        proxy.await("[Alice] Server Lobby-1 is offline");
        proxy.send("cloud server stop Lobby-2");
        // The notice follows the removal from the fallbacks; the log line comes before it.
        proxy.await("[Alice] Server Lobby-2 is offline");
        // The raw command is sent because join() would wait for a "connected to" line that never
        // comes.
        proxy.send("join Dave");
        proxy.await("[Dave] disconnected: No lobby is free, try again later");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void joinsSwitchesAndQuitsAreReported(Host host) throws Exception {
        startCloud(host);
        String first = join("Alice", "");
        // The wrapper logs each packet it receives, so the join is matched by its packet text.
        wrapper.await("PlayerCloudJoinPacket(name=Alice, uuid=");
        proxy.send("as Alice hub");
        String second = proxy.await("[Alice] connected to ").replaceFirst(".* connected to ", "");
        assertNotEquals(first, second);
        // The switch packet names the server Alice moved to.
        wrapper.await("serverName=" + second + "))");
        proxy.send("quit Alice");
        wrapper.await("PlayerProxyDisconnectPacket(uuid=");
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void theCommandFrameworkAnswersWrongSendersArgumentsAndPermissions(Host host) throws Exception {
        startCloud(host);
        join("Bob", "tordalor.server.start");
        proxy.send("hub");
        // Only the console sender's printed name differs between the hosts.
        proxy.await("[CONSOLE] " + (host == Host.BUNGEE ? "ConsoleCommandSender" : "Console") + " is not allowed to execute that command");
        proxy.send("as Bob cloud group list");
        proxy.await("[Bob] I'm sorry, but you do not have permission");
        proxy.send("as Bob cloud server start Lobby 0");
        // Bob holds the start permission, so the count of 0 reaches argument parsing and fails its
        // range check.
        proxy.await("[Bob] Invalid command argument: '0' is not a valid number in the range 1");
        proxy.send("cloud group info");
        proxy.await("[CONSOLE] Invalid command syntax. Correct command syntax is: tordalor group info <group>");
    }
}

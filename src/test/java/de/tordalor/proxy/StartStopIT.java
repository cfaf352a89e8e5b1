package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Jobs 1 to 5: start, start without cloud.json, losing the wrapper, stopping, the wrapper's stop.
 */
class StartStopIT extends CloudTestBase {

    @ParameterizedTest
    @EnumSource(Host.class)
    void startAnnouncesTheProxyWithItsToken(Host host) throws Exception {
        startCloud(host);
        wrapper.await("ServerOnlinePacket(name=Proxy-1, token=sample-token)");
        if (host == Host.VELOCITY) {
            assertTrue(proxy.printed("server unregistered: lobby"));
        }
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void startWithoutCloudJsonStopsTheProxy(Host host) throws Exception {
        proxy = new Console(folder, host.mainClass, java.nio.file.Path.of("target").toAbsolutePath().toString());
        proxy.await("No cloud.json found");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void lostWrapperIsReconnectedUntilTheProxyGivesUp(Host host) throws Exception {
        startCloud(host);
        join("Alice", "tordalor.notify.server.online");
        wrapper.close();
        proxy.await("Lost the connection to the wrapper");
        startWrapper(Files.readString(SAMPLE.resolve("wrapper.json")).replace("30001", "30011"));
        wrapper.await("ServerOnlinePacket(name=Proxy-1");
        // Lobby-1 moved and is registered anew; Lobby-2 is announced again as it was: nobody is told.
        proxy.await("[Alice] Server Lobby-1 is online");
        proxy.send("cloud server start Lobby 1");
        proxy.await("[Alice] Server Lobby-3 is online");
        assertFalse(proxy.printed("Lobby-2 is online"));

        wrapper.close();
        proxy.await("could not be reached");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void stoppingTheProxyTellsTheWrapper(Host host) throws Exception {
        startCloud(host);
        proxy.send("end");
        wrapper.await("ServerStopPacket(name=Proxy-1, key=6f1c2a4e-3b7d-4f0a-9c2e-8d5b1a7e4f30)");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void wrapperOrderedStopDisconnectsEveryoneWithoutReconnecting(Host host) throws Exception {
        startCloud(host);
        join("Alice", "");
        wrapper.send("stop Proxy-1");
        proxy.await("[Alice] disconnected: The server is stopping!");
        assertTrue(proxy.exits());
        assertFalse(proxy.printed("Lost the connection"));
    }
}

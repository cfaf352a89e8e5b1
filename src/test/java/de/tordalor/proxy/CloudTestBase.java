package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in wrapper with the sample setup and a proxy host with the built plugin, each
 * in the test's own folder.
 */
abstract class CloudTestBase {

    enum Host {
        BUNGEE("de.tordalor.stubs.bungee.BungeeHost"),
        VELOCITY("de.tordalor.stubs.velocity.VelocityHost");

        final String mainClass;

        Host(String mainClass) {
            this.mainClass = mainClass;
        }
    }

    static final Path SAMPLE = Path.of("..", "stubs", "sample");

    static final Path PLUGINS = Path.of("target").toAbsolutePath();

    @TempDir
    Path folder;
    Path plugins = PLUGINS;
    int port;
    Console wrapper;
    Console proxy;

    /** The sample wrapper and a proxy on the host. */
    void startCloud(Host host) throws Exception {
        startWrapper(Files.readString(SAMPLE.resolve("wrapper.json")));
        startProxy(host, false);
    }

    void startWrapper(String setup) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        Files.writeString(folder.resolve("wrapper.json"), setup);
        wrapper = new Console(folder, "de.tordalor.stubs.wrapper.WrapperServer", "wrapper.json", String.valueOf(port));
        wrapper.await("listening on");
    }

    void startProxy(Host host, boolean maintenance) throws Exception {
        Files.writeString(folder.resolve("cloud.json"), Files.readString(SAMPLE.resolve("cloud.json"))
                .replace("2243", String.valueOf(port))
                .replace("\"Maintenance\": false", "\"Maintenance\": " + maintenance));
        proxy = new Console(folder, host.mainClass, plugins.toString());
        // The wrapper sends the cloud's state after the servers: once a ping shows the proxy
        // group's max players, the servers are registered.
        awaitPing("max players: 250");
    }

    /** A player joins and lands; the server it landed on. */
    String join(String name, String permissions) {
        proxy.send("join " + name + " " + permissions);
        return proxy.await("[" + name + "] connected to ").replaceFirst(".* connected to ", "");
    }

    /** Pings until the answer shows the text, as the wrapper's state reaches the proxy a little later. */
    void awaitPing(String text) throws InterruptedException {
        for (int ping = 0; ping < 50; ping++) {
            proxy.send("ping");
            if ((proxy.await("motd: ") + "\n" + proxy.await("max players: ")).contains(text)) {
                return;
            }
            Thread.sleep(200);
        }
        fail("No ping showed " + text);
    }

    @AfterEach
    void stop() {
        if (proxy != null) {
            proxy.close();
        }
        if (wrapper != null) {
            wrapper.close();
        }
    }
}

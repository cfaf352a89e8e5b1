/*
 * Covers the proxy's life cycle on both hosts. The tests check that it announces itself on start,
 * stops when cloud.json is absent, and reconnects after losing the wrapper until it gives up. They
 * also check that it tells the wrapper when it ends and shuts down on the wrapper's order. The
 * last test compiles a second plugin at run time with the JDK compiler and packs it into a jar
 * beside a copy of the built plugin.
 */
package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Start, start without cloud.json, losing the wrapper, stopping, the wrapper's stop.
 */
class StartStopIT extends CloudTestBase {

    @ParameterizedTest
    @EnumSource(Host.class)
    void startAnnouncesTheProxyWithItsToken(Host host) throws Exception {
        startCloud(host);
        // The online packet carries the proxy's name and token as the wrapper logs them.
        wrapper.await("ServerOnlinePacket(name=Proxy-1, token=sample-token)");
        if (host == Host.VELOCITY) {
            // printed() searches every line so far, so this check does not depend on where await
            // last stopped.
            assertTrue(proxy.printed("server unregistered: lobby"));
        }
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void startWithoutCloudJsonStopsTheProxy(Host host) throws Exception {
        // No startCloud here: cloud.json is never written into the fresh temp folder.
        proxy = new Console(folder, host.mainClass, plugins.toString());
        proxy.await("No cloud.json found");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void lostWrapperIsReconnectedUntilTheProxyGivesUp(Host host) throws Exception {
        startCloud(host);
        join("Alice", "tordalor.notify.server.online,tordalor.notify.server.offline");
        wrapper.close();
        proxy.await("Lost the connection to the wrapper");
        // port is already set, so the new wrapper listens on the same port the proxy keeps
        // retrying. Swapping 30001 for 30011 changes one server's address from the first run.
        startWrapper(Files.readString(SAMPLE.resolve("wrapper.json")).replace("30001", "30011"));
        // A second online packet shows the proxy reconnected and announced itself again.
        wrapper.await("ServerOnlinePacket(name=Proxy-1");
        // Lobby-1 moved and is registered anew; Lobby-2 is announced again as it was: nobody is told.
        proxy.await("[Alice] Server Lobby-1 is online");
        proxy.send("cloud server start Lobby 1");
        proxy.await("[Alice] Server Lobby-3 is online");
        // printed() covers all output, so no online notice for Lobby-2 appeared at any point.
        assertFalse(proxy.printed("Lobby-2 is online"));
        // Lobby-1's old address left the fallbacks with the move: with every lobby stopped, a join is kicked.
        for (String lobby : new String[] {"Lobby-1", "Lobby-2", "Lobby-3"}) {
            proxy.send("cloud server stop " + lobby);
            proxy.await("[Alice] Server " + lobby + " is offline");
        }
        proxy.send("join Zoe");
        proxy.await("[Zoe] disconnected: No lobby is free, try again later");

        wrapper.close();
        // The proxy now cannot reach a wrapper and ends itself.
        proxy.await("could not be reached");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void stoppingTheProxyTellsTheWrapper(Host host) throws Exception {
        startCloud(host);
        proxy.send("end");
        // The stop packet must match the wrapper's log text exactly, key included.
        wrapper.await("ServerStopPacket(name=Proxy-1, key=6f1c2a4e-3b7d-4f0a-9c2e-8d5b1a7e4f30)");
        assertTrue(proxy.exits());
    }

    @ParameterizedTest
    @EnumSource(Host.class)
    void wrapperOrderedStopDisconnectsEveryoneWithoutReconnecting(Host host) throws Exception {
        // The hook plugin is built against the BungeeCord API, so only that host gets it. It must
        // be in place before startCloud launches the proxy with the plugins folder.
        if (host == Host.BUNGEE) {
            addShutdownHookPlugin();
        }
        startCloud(host);
        join("Alice", "");
        wrapper.send("stop Proxy-1");
        if (host == Host.BUNGEE) {
            // BungeeCord runs the registered hooks first; the hanging one is cancelled after 30 seconds.
            proxy.await("hook ran");
            // Console.await waits at most 20 seconds, so sleeping 15 first allows 35 in total,
            // enough to outlast the 30 seconds before the hanging hook is cancelled.
            Thread.sleep(15_000);
        }
        proxy.await("[Alice] disconnected: The server is stopping!");
        assertTrue(proxy.exits());
        // No reconnect attempt was logged, and the unregistered hook never ran.
        assertFalse(proxy.printed("Lost the connection"));
        assertFalse(proxy.printed("dropped hook ran"));
    }

    /** Another plugin registers shutdown hooks, one failing and one hanging, and unregisters one of them. */
    private void addShutdownHookPlugin() throws Exception {
        // Shutdown hooks are exercised with a plugin built at run time.
        Path source = Files.createDirectories(folder.resolve("hooks")).resolve("HookPlugin.java");
        Files.writeString(source, """
                package hooks;

                import de.tordalor.proxy.bungee.BungeeProxy;
                import java.util.concurrent.Callable;

                public class HookPlugin extends net.md_5.bungee.api.plugin.Plugin {
                    @Override
                    public void onEnable() {
                        Callable<Void> dropped = () -> { System.out.println("dropped hook ran"); return null; };
                        BungeeProxy.getInstance().registerShutdownHook(() -> { System.out.println("hook ran"); return null; });
                        BungeeProxy.getInstance().registerShutdownHook(() -> { throw new IllegalStateException("hook failed"); });
                        BungeeProxy.getInstance().registerShutdownHook(() -> { Thread.sleep(Long.MAX_VALUE); return null; });
                        BungeeProxy.getInstance().registerShutdownHook(dropped);
                        BungeeProxy.getInstance().unregisterShutdownHook(dropped);
                    }
                }
                """);
        // Compiles against the test class path, which holds the classes the source imports.
        // Without an output directory, the class file lands beside the source, where it is read
        // back below.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.toString());
        // Repoints the field startProxy passes to the host, so the proxy loads plugins from this
        // folder instead of the build directory.
        plugins = Files.createDirectories(folder.resolve("plugins"));
        try (Stream<Path> build = Files.list(PLUGINS)) {
            // Copies the first jar found in the build folder as the plugin under test.
            Path jar = build.filter(file -> file.toString().endsWith(".jar")).findFirst().orElseThrow();
            Files.copy(jar, plugins.resolve(jar.getFileName()));
        }
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("hooks.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            // depends names the plugin under test, so BungeeCord loads that plugin before this
            // one.
            jar.write("name: hooks\nmain: hooks.HookPlugin\nversion: 1\ndepends: [tordaLorProxy]\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("hooks/HookPlugin.class"));
            // The entry path must match the package and the main class named in plugin.yml.
            jar.write(Files.readAllBytes(source.resolveSibling("HookPlugin.class")));
        }
    }
}

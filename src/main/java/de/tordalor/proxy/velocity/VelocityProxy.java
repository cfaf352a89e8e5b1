/*
 * Velocity plugin entry point for the proxy. Velocity constructs it with an injected ProxyServer
 * and Logger. On ProxyInitializeEvent it publishes the static instance, reads cloud.json, builds
 * the Cloud command manager and registers the command classes. It then unregisters every server
 * the proxy already knows and starts a ServerClient thread toward the wrapper, with
 * WrapperReconnect able to call initServerClient again. writePacket sends over whichever client is
 * current. On proxy shutdown, reconnects are stopped, SERVER_STOP is sent and all players are
 * disconnected.
 */
package de.tordalor.proxy.velocity;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.config.JsonConfiguration;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.WrapperReconnect;
import de.tordalor.core.network.packets.ServerStopPacket;
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.velocity.commands.CloudCommandsGroup;
import de.tordalor.proxy.velocity.commands.CloudCommandsPlayer;
import de.tordalor.proxy.velocity.commands.CloudCommandsServer;
import de.tordalor.proxy.velocity.commands.CloudCommandsWrapper;
import de.tordalor.proxy.velocity.commands.LobbyCommands;
import de.tordalor.proxy.velocity.listener.Login;
import de.tordalor.proxy.velocity.networking.ServerClient;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.kyori.adventure.text.Component;

import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.annotations.AnnotationParser;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.velocity.CloudInjectionModule;
import org.incendo.cloud.velocity.VelocityCommandManager;
import org.slf4j.Logger;

@Plugin(
        id = "tordalor_proxy",
        name = "tordaLorProxy",
        version = "2.0.22",
        description = "Proxy for tordaLor",
        authors = {"ExampleAuthor" }
)
public class VelocityProxy {

    // Assigned only in onProxyInitialization, so it is null before that event.
    @Getter
    private static VelocityProxy instance;
    private ServerClient serverClient;
    @Getter
    private WrapperReconnect wrapperReconnect;
    @Getter
    private ProxyServer server;
    @Getter
    private Logger logger;
    @Getter
    private String serverName;
    // Sent only inside the SERVER_STOP packet on shutdown.
    private UUID serverKey;
    private int wrapperPort;
    @Getter
    private String wrapperToken;
    @Getter
    private Login login;
    @Getter
    @Setter
    private TordaLorApi tordaLorApi;
    @Inject
    private Injector injector;
    @Getter
    private VelocityCommandManager<CommandSource> commandManager;

    @Inject
    public VelocityProxy(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Set first, so the instance is available even if startup returns early over a missing
        // cloud.json.
        instance = this;

        login = new Login();
        server.getEventManager().register(this, login);

        // Without the file, the proxy shuts down and returns. wrapperReconnect and serverClient
        // then stay null, which onProxyShutdown checks for wrapperReconnect.
        JsonObject cloudConfig = JsonConfiguration.load(Path.of("cloud.json"), JsonObject.class);
        if (cloudConfig == null) {
            getLogger().error("No cloud.json found");
            getServer().shutdown();
            return;
        }
        // ServerName, ServerKey and Maintenance are required. A missing key makes get return null
        // and the call throws. ServerKey must also parse as a UUID.
        serverName = cloudConfig.get("ServerName").getAsString();
        serverKey = UUID.fromString(cloudConfig.get("ServerKey").getAsString());
        // WrapperToken is optional and becomes an empty string when absent. WrapperPort defaults
        // to 2243.
        wrapperToken = cloudConfig.has("WrapperToken") ? cloudConfig.get("WrapperToken").getAsString() : "";
        wrapperPort = cloudConfig.has("WrapperPort") ? cloudConfig.get("WrapperPort").getAsInt() : 2243;
        CommonSettings.getInstance().setMaintenance(cloudConfig.get("Maintenance").getAsBoolean());

        // The child injector adds Cloud's module, binding a command manager for CommandSource with
        // a simple coordinator and identity sender mapping.
        injector=injector.createChildInjector(new CloudInjectionModule<>(
                CommandSource.class,
                ExecutionCoordinator.simpleCoordinator(),
                SenderMapper.identity()
        ));
        commandManager = injector.getInstance(Key.get(new TypeLiteral<VelocityCommandManager<CommandSource>>() {}));

        // One parser registers the annotated commands of all five command classes.
        final var annotationParser = new AnnotationParser<>(commandManager, CommandSource.class);
        annotationParser.parse(new CloudCommandsGroup());
        annotationParser.parse(new CloudCommandsPlayer());
        annotationParser.parse(new CloudCommandsServer());
        annotationParser.parse(new CloudCommandsWrapper());
        annotationParser.parse(new LobbyCommands());

        // toList takes a snapshot, so unregistering does not change the collection being iterated.
        // Afterwards the proxy has no registered servers at all.
        List<RegisteredServer> registeredServers = getServer().getAllServers().stream().toList();
        registeredServers.forEach(registeredServer -> getServer().unregisterServer(registeredServer.getServerInfo()));

        // Created before the first client starts. It receives initServerClient, a proxy shutdown
        // and logger::warn as its callbacks.
        wrapperReconnect = new WrapperReconnect(this::initServerClient, () -> server.shutdown(), logger::warn);
        initServerClient();
    }

    public void writePacket(PacketContainer packetContainer) {
        // With no channel, or an inactive or closed one, the packet is dropped without notice.
        if (serverClient.getChannel() != null && serverClient.getChannel().isActive() && serverClient.getChannel().isOpen()) {
            serverClient.getChannel().writeAndFlush(packetContainer);
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Stopped first, so the connection closing during shutdown does not start a new client.
        if (wrapperReconnect != null) wrapperReconnect.stop();
        if (serverClient != null && serverClient.getChannel() != null && serverClient.getChannel().isActive() && serverClient.getChannel().isOpen()) {
            // SERVER_STOP identifies the proxy by its name and key, and is sent only while the
            // channel is still usable.
            serverClient.getChannel().writeAndFlush(new PacketContainer(PacketType.SERVER_STOP, new ServerStopPacket(serverName, serverKey)));
        }
        server.getAllPlayers().forEach(player -> player.disconnect(Component.text("The server is stopping!")));
    }

    public void initServerClient() {
        logger.info("STARTING SERVER_CLIENT");
        // Each call replaces serverClient with a new client and runs it on its own thread, so
        // writePacket always uses the newest one.
        serverClient = new ServerClient(wrapperPort);
        new Thread(serverClient).start();
    }

    // Disconnects players before asking Velocity to shut down. Velocity's shutdown then fires
    // ProxyShutdownEvent, handled by onProxyShutdown.
    public void shutdownServer() {
        server.getAllPlayers().forEach(player -> player.disconnect(Component.text("The server is stopping!")));
        server.shutdown();
    }
}

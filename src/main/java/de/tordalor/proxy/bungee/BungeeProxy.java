/*
 * Plugin entry point for the proxy. It registers the cloud command classes and the login listener,
 * reads this node's identity from cloud.json and opens a client connection to the wrapper on its
 * own thread. The WrapperReconnect built in onEnable gets initServerClient as one callback and a
 * proxy stop as another, so it can replace the serverClient field later. writePacket and onDisable
 * read that field, so both depend on onEnable having reached initServerClient. shutdownServer runs
 * the registered hooks in parallel with a bounded wait, then disconnects players and stops the
 * proxy.
 */
package de.tordalor.proxy.bungee;

import com.google.gson.JsonObject;

import de.tordalor.core.api.TordaLorApi;
import de.tordalor.core.config.JsonConfiguration;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.WrapperReconnect;
import de.tordalor.core.network.packets.ServerStopPacket;
import de.tordalor.proxy.bungee.commands.CloudCommandsGroup;
import de.tordalor.proxy.bungee.commands.CloudCommandsPlayer;
import de.tordalor.proxy.bungee.commands.CloudCommandsServer;
import de.tordalor.proxy.bungee.commands.CloudCommandsWrapper;
import de.tordalor.proxy.bungee.commands.LobbyCommands;
import de.tordalor.proxy.bungee.listener.Login;
import de.tordalor.proxy.bungee.networking.ServerClient;
import de.tordalor.proxy.common.config.CommonSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.annotations.AnnotationParser;
import org.incendo.cloud.bungee.BungeeCommandManager;
import org.incendo.cloud.execution.ExecutionCoordinator;

public class BungeeProxy extends Plugin {

    /**
     * Set at the start of onEnable, so it is null before the plugin is enabled.
     */
    @Getter
    private static BungeeProxy instance;

    /**
     * Run by shutdownServer in a pool sized to this list. Removal goes by equals, which for a
     * lambda means the same object that was registered.
     */
    @Getter
    private final List<Callable<Void>> shutdownHooks = new ArrayList<>();

    /**
     * Replaced by every call to initServerClient. It is null until onEnable gets past the
     * cloud.json checks.
     */
    private ServerClient serverClient;
    @Getter
    private WrapperReconnect wrapperReconnect;

    @Getter
    private ProxyServer server;
    @Getter
    private String serverName;
    /**
     * Sent with serverName in the SERVER_STOP packet when the plugin is disabled.
     */
    private UUID serverKey;
    private int wrapperPort;
    /**
     * An empty string when cloud.json has no WrapperToken entry.
     */
    @Getter
    private String wrapperToken;
    @Getter
    private Login login;
    @Getter
    @Setter
    TordaLorApi tordaLorApi;
    @Getter
    private BungeeCommandManager<CommandSender> commandManager;

    @Override
    public void onEnable() {
        instance = this;

        try {
            // With the async coordinator, cloud runs command handlers off the calling thread. If
            // construction fails, onEnable returns here, so no commands, listener or wrapper
            // connection are set up.
            this.commandManager = new BungeeCommandManager<>(this,
                    ExecutionCoordinator.asyncCoordinator(),
                    SenderMapper.identity());
        } catch (Exception e) {
            getLogger().severe("Failed to initialize the command manager");
            return;
        }

        // Each parse call registers the @Command methods of that object with the command manager.
        AnnotationParser<CommandSender> annotationParser = new AnnotationParser<>(commandManager, CommandSender.class);
        annotationParser.parse(new CloudCommandsGroup());
        annotationParser.parse(new CloudCommandsPlayer());
        annotationParser.parse(new CloudCommandsServer());
        annotationParser.parse(new CloudCommandsWrapper());
        annotationParser.parse(new LobbyCommands());

        // The listener is registered before cloud.json is read, so it is already in place when a
        // missing config stops the proxy below.
        login = new Login();
        ProxyServer.getInstance().getPluginManager().registerListener(this, login);

        this.server = ProxyServer.getInstance();

        // The path is relative, so it resolves against the proxy's working directory.
        JsonObject cloudConfig = JsonConfiguration.load(Path.of("cloud.json"), JsonObject.class);
        // Returning here leaves serverName, serverKey and serverClient unset, which is why
        // onDisable checks for null.
        if (cloudConfig == null) {
            getLogger().severe("No cloud.json found");
            getServer().stop();
            return;
        }
        // ServerName, ServerKey and Maintenance have no defaults. If one is absent, get returns
        // null and the chained call throws. UUID.fromString throws on a malformed key.
        this.serverName = cloudConfig.get("ServerName").getAsString();
        this.serverKey = UUID.fromString(cloudConfig.get("ServerKey").getAsString());
        this.wrapperToken = cloudConfig.has("WrapperToken") ? cloudConfig.get("WrapperToken").getAsString() : "";
        // With no WrapperPort entry, the client connects on port 2243.
        this.wrapperPort = cloudConfig.has("WrapperPort") ? cloudConfig.get("WrapperPort").getAsInt() : 2243;

        // Maintenance mode is stored in the shared CommonSettings singleton, not on this plugin.
        CommonSettings.getInstance().setMaintenance(cloudConfig.get("Maintenance").getAsBoolean());

        // initServerClient is passed as the reconnect action and a proxy stop as the second
        // callback. Warnings are routed to the plugin logger.
        this.wrapperReconnect = new WrapperReconnect(this::initServerClient, () -> getProxy().stop(), getLogger()::warning);
        initServerClient();
    }

    @Override
    public void onDisable() {
        // Can be null when onEnable returned early.
        if (this.wrapperReconnect != null) {
            this.wrapperReconnect.stop();
        }

        // SERVER_STOP is sent only over an active, open channel. If the connection is down, the
        // wrapper is not told about the stop.
        if (this.serverClient != null && this.serverClient.getChannel() != null && this.serverClient.getChannel().isActive() && this.serverClient.getChannel().isOpen()) {
            this.serverClient.getChannel().writeAndFlush(new PacketContainer(PacketType.SERVER_STOP, new ServerStopPacket(this.serverName, this.serverKey)));
        }
    }

    /**
     * Packets are dropped without notice when the channel is missing or closed. serverClient
     * itself must already exist.
     */
    public void writePacket(PacketContainer packetContainer) {
        if (this.serverClient.getChannel() != null && this.serverClient.getChannel().isActive() && this.serverClient.getChannel().isOpen()) {
            this.serverClient.getChannel().writeAndFlush(packetContainer);
        }
    }

    public void initServerClient() {
        getLogger().info("STARTING SERVER_CLIENT");
        // Each call builds a fresh client on the configured port and starts it on a new thread of
        // its own.
        this.serverClient = new ServerClient(this.wrapperPort);
        new Thread(serverClient).start();
    }

    public void registerShutdownHook(Callable<Void> callable) {
        shutdownHooks.add(callable);
    }

    public void unregisterShutdownHook(Callable<Void> callable) {
        shutdownHooks.remove(callable);
    }

    /**
     * Runs every hook concurrently, then disconnects all players and stops the proxy.
     */
    public void shutdownServer() {
        // a fixed pool needs at least one thread, even when no hooks are registered
        ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, shutdownHooks.size()));
        try {
            // The 30 s limit covers all hooks together, not each one.
            long timeout = 30000;
            // invokeAll blocks until every hook has completed, normally or with an exception, or
            // the timeout has passed; hooks still running then are cancelled.
            List<Future<Void>> futures = executorService.invokeAll(shutdownHooks, timeout, TimeUnit.MILLISECONDS);

            try {
                // get() rethrows a failed or cancelled hook. It is logged, and the proxy still
                // stops.
                for (Future<Void> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException | CancellationException e) {
                        e.printStackTrace();
                    }
                }
                // Players are kicked only after every hook result has been collected.
                getServer().getPlayers().forEach(player -> {
                    player.disconnect("The server is stopping!");
                });
                getServer().stop();

            } catch (Exception e) {
                // If disconnecting or stopping throws, the error is printed and stop is not
                // retried.
                e.printStackTrace();
            }

        } catch (InterruptedException e) {
            // If interrupted while waiting on the hooks, the proxy is stopped without sending
            // players the disconnect message.
            e.printStackTrace();
            getServer().stop();
        } finally {
            // The pool is shut down on every path, including interruption.
            executorService.shutdown();
        }
    }
}

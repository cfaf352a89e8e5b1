/*
 * Keeps one connection from this plugin to a wrapper at the loopback address on the given port,
 * exchanging Java-serialized objects over Netty. Each call to run() builds a fresh one-thread
 * event loop and stores the new channel where other threads can read it through the getter. It
 * then blocks the calling thread until that channel closes and shuts the loop down.
 */
package de.tordalor.proxy.bungee.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import lombok.Getter;

/**
 * Netty client to the wrapper on this machine. run() connects and returns once the channel has
 * closed; a failed or lost connection reaches ServerHandler, which starts the reconnect.
 */
public class ServerClient implements Runnable {

    private final int port;
    /**
     * Volatile because run() assigns it on its own thread while other threads read it through the
     * generated getter. It is null until run() first assigns it, and afterwards it holds the
     * latest attempt's channel.
     */
    @Getter
    private volatile Channel channel;

    public ServerClient(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        // One thread is enough for a single channel. A new group per run() gives each reconnect a
        // fresh loop, and the finally block releases it.
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        try {
            Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel channel) {
                    // Outbound objects pass the encoder. Inbound bytes pass the decoder and reach
                    // ServerHandler as whole objects, with classes resolved through this plugin's
                    // class loader and no cache.
                    channel.pipeline().addLast(
                            new ObjectEncoder(),
                            new ObjectDecoder(ClassResolvers.cacheDisabled(ServerClient.class.getClassLoader())),
                            new ServerHandler());
                }
            });
            // connect() only starts the attempt, so the channel is stored before it is known to be
            // connected.
            channel = bootstrap.connect("127.0.0.1", port).channel();
            // Waiting uninterruptibly means an interrupt on this thread does not end the wait;
            // only the channel's close does.
            channel.closeFuture().syncUninterruptibly();
        } finally {
            // Runs on every exit, including when setup throws, so each run() releases the group it
            // created.
            group.shutdownGracefully();
        }
    }
}

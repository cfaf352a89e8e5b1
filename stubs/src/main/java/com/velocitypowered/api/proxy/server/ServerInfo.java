package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

import lombok.Value;

/**
 * Stand-in for Velocity's API: a backend server's name and address, equal when both are.
 */
@Value
public class ServerInfo {
    String name;
    InetSocketAddress address;
}

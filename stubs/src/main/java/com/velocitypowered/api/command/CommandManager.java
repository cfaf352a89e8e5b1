package com.velocitypowered.api.command;

/**
 * Stand-in for Velocity's API: the proxy's command registry.
 */
public interface CommandManager {

    void register(String alias, RawCommand command, String... otherAliases);
}

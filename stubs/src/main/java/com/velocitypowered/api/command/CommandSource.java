package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in for Velocity's API: whoever runs a command, a player or the console.
 */
public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}

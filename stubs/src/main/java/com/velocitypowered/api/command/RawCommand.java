package com.velocitypowered.api.command;

import java.util.List;

/**
 * Stand-in for Velocity's API: a command that gets its arguments as one string.
 */
public interface RawCommand {

    void execute(Invocation invocation);

    List<String> suggest(Invocation invocation);

    /** Velocity's is an interface with the same accessors. */
    record Invocation(CommandSource source, String alias, String arguments) {
    }
}

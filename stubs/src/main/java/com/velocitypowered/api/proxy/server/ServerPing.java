package com.velocitypowered.api.proxy.server;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for Velocity's API: the answer to a server-list ping, immutable, changed through a builder.
 */
public final class ServerPing {

    /**
     * Keeps only description and player limit, not Velocity's version, players, favicon.
     */
    private final Component description;
    private final int maximumPlayers;

    private ServerPing(Component description, int maximumPlayers) {
        this.description = description;
        this.maximumPlayers = maximumPlayers;
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Builder asBuilder() {
        return builder().description(description).maximumPlayers(maximumPlayers);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Component description;
        private int maximumPlayers;

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        public Builder maximumPlayers(int maximumPlayers) {
            this.maximumPlayers = maximumPlayers;
            return this;
        }

        public int getMaximumPlayers() {
            return maximumPlayers;
        }

        /**
         * Never throws; Velocity's throws without a version or description.
         */
        public ServerPing build() {
            return new ServerPing(description, maximumPlayers);
        }
    }
}

package de.tordalor.core.config;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the cloud's core library: the SYNC_MESSAGES payload, the message texts by key.
 */
public record PluginMessageConfig(Map<MessageKey, String> messages) implements Serializable {
}

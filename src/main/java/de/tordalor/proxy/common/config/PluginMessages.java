/*
 * Shared store of message templates keyed by MessageKey. The wrapper fills it, and MessageParser
 * renders the templates into Adventure components.
 */
package de.tordalor.proxy.common.config;

import de.tordalor.core.config.MessageKey;
import de.tordalor.core.config.PluginMessageConfig;
import de.tordalor.proxy.common.messages.MessageParser;

import java.util.HashMap;
import java.util.Optional;

import lombok.Getter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

public class PluginMessages {

    @Getter
    private static final PluginMessages instance = new PluginMessages();
    private final HashMap<MessageKey, String> messages = new HashMap<>();

    public Component getMessage(MessageKey messageKey) {
        // A missing key renders a fallback text instead of failing, so callers always get a
        // Component.
        return MessageParser.parse(messages.getOrDefault(messageKey, "§4MESSAGE NOT FOUND"));
    }

    public Component getMessage(MessageKey messageKey, TagResolver... tagResolver) {
        return MessageParser.parse(messages.getOrDefault(messageKey, "§4MESSAGE NOT FOUND"), tagResolver);
    }

    public Optional<Component> getMotd() {
        // The maintenance flag decides between the two MOTD keys.
        MessageKey key = CommonSettings.getInstance().isMaintenance() ? MessageKey.MAINTENANCE_MOTD : MessageKey.MOTD;
        // Unlike getMessage, a missing MOTD gives an empty Optional rather than fallback text.
        return Optional.ofNullable(messages.get(key)).map(MessageParser::parse);
    }

    public void updateMessages(PluginMessageConfig pluginMessageConfig) {
        // Keys absent from the new config keep their earlier text, and duplicate keys are
        // overwritten.
        messages.putAll(pluginMessageConfig.messages());
    }
}

/*
 * Unit checks of MessageParser and PluginMessages. Parsed components are compared against direct
 * MiniMessage output. Missing texts, merging updates and the maintenance MOTD are checked on the
 * shared singletons, so the maintenance flag is set back at the end.
 */
package de.tordalor.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tordalor.core.config.MessageKey;
import de.tordalor.core.config.PluginMessageConfig;
import de.tordalor.proxy.common.config.CommonSettings;
import de.tordalor.proxy.common.config.PluginMessages;
import de.tordalor.proxy.common.messages.MessageParser;

import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * Used where only the wording matters, not the styling.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void legacyCodesBecomeColoursAndFormats() {
        // The codes map as §4 to dark_red, §l to bold, §r to reset and §b to aqua, giving the same
        // component as writing those tags.
        assertEquals(MiniMessage.miniMessage().deserialize("<dark_red>Hi <bold>all<reset> <aqua>now"),
                MessageParser.parse("§4Hi §lall§r §bnow"));
    }

    @Test
    void placeholdersAreFilledAndTheirTagsParsed() {
        // Placeholder.parsed inserts its value as MiniMessage, so the green tag inside the online
        // value is parsed, not shown literally.
        Component message = MessageParser.parse("<gray>Server <server> online: <online>",
                Placeholder.parsed("server", "Lobby-1"), Placeholder.parsed("online", "<green>true</green>"));
        assertEquals(MiniMessage.miniMessage().deserialize("<gray>Server Lobby-1 online: <green>true</green>"), message);
    }

    @Test
    void missingTextsShowThePlaceholderAndSyncsMerge() {
        PluginMessages messages = PluginMessages.getInstance();
        // Before any update, a missing key yields the dark red placeholder, while a missing MOTD
        // is an empty Optional rather than a placeholder.
        assertEquals(MessageParser.parse("<dark_red>MESSAGE NOT FOUND"), messages.getMessage(MessageKey.STOP_WRAPPER_MESSAGE));
        assertEquals(Optional.empty(), messages.getMotd());

        messages.updateMessages(new PluginMessageConfig(Map.of(MessageKey.MOTD, "Welcome", MessageKey.MAINTENANCE_MOTD, "Closed")));
        // The second update adds a key without dropping the first update's keys, so both MOTDs
        // still resolve below.
        messages.updateMessages(new PluginMessageConfig(Map.of(MessageKey.PLAYER_NOT_FOUND, "No <name>")));
        assertEquals("No Bob", plain(messages.getMessage(MessageKey.PLAYER_NOT_FOUND, Placeholder.parsed("name", "Bob"))));
        assertEquals("Welcome", plain(messages.getMotd().orElseThrow()));
        CommonSettings.getInstance().setMaintenance(true);
        // With maintenance on, getMotd switches to the maintenance text.
        assertEquals("Closed", plain(messages.getMotd().orElseThrow()));
        CommonSettings.getInstance().setMaintenance(false);
    }
}

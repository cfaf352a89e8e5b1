/*
 * Bridges Adventure text to BungeeCord by serializing a component to JSON and parsing that JSON
 * into Bungee chat components, which are then sent to a command sender.
 */
package de.tordalor.proxy.bungee;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.json.JSONOptions;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public final class BungeeText {
    /**
     * Compatibility options keep the JSON in the older form for ComponentSerializer to parse.
     */
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.builder().options(JSONOptions.compatibility()).build();

    private BungeeText() {
    }

    public static BaseComponent[] of(final Component component) {
        return ComponentSerializer.parse(JSON.serialize(component));
    }

    public static void send(final CommandSender receiver, final Component message) {
        receiver.sendMessage(of(message));
    }
}

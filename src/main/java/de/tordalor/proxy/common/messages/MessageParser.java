/*
 * Turns message text into an Adventure component in two steps. A regex first rewrites each
 * section-sign code into the MiniMessage tag at the same index of the two parallel tables.
 * MiniMessage then deserializes the result with the resolvers the caller passes.
 */
package de.tordalor.proxy.common.messages;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Turns a message text into a component. The texts are MiniMessage and may also carry legacy
 * section-sign codes, which become the matching MiniMessage tags before parsing.
 */
public final class MessageParser {

    /**
     * The character at index i maps to LEGACY_TAGS[i], so both must keep the same order and length
     * of 22. For example, 'l' is at index 17 and maps to "bold".
     */
    private static final String LEGACY_CODES = "0123456789abcdefklmnor";
    private static final String[] LEGACY_TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };
    /**
     * The class covers exactly the characters of LEGACY_CODES (k-o stands for k, l, m, n, o) in
     * either case, so the lower-cased group always has an index. A section sign before any other
     * character stays as it is.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("§([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);

    private MessageParser() {
    }

    public static Component parse(String text) {
        // An empty resolver adds no placeholders, so only MiniMessage's standard tags apply.
        return parse(text, TagResolver.empty());
    }

    public static Component parse(String text, TagResolver... tagResolvers) {
        // Each code becomes an opening tag only: "§4Hi §Lall" becomes "<dark_red>Hi <bold>all",
        // since "L" is lower-cased before lookup.
        String miniMessage = LEGACY_CODE.matcher(text)
                .replaceAll(code -> "<" + LEGACY_TAGS[LEGACY_CODES.indexOf(code.group(1).toLowerCase())] + ">");
        return MiniMessage.miniMessage().deserialize(miniMessage, tagResolvers);
    }
}

// Stand-in for magicutils: MiniMessage, or legacy & / § codes when the text has them.
package dev.ua.theroer.magicutils.logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageParser {
    public static Component parseSmart(String text) {
        return text.matches("(?is).*[&§][0-9a-fk-orx].*") ? LegacyComponentSerializer.legacy(text.indexOf('§') < 0 ? '&' : '§').deserialize(text)
                : MiniMessage.miniMessage().deserialize(text);
    }
}

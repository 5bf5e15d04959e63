/*
 * Holds one chat message coming from Discord, built from a gateway payload. It turns the message
 * into either a filled-in text template or a plain-text component for the game.
 */
package dev.ua.leavepulse.verified.bridge;

import static dev.ua.leavepulse.verified.bridge.DiscordBridgeState.text;

import java.util.*;
import java.util.regex.*;

import net.kyori.adventure.text.Component;

public record DiscordBridgeChatMessage(String author, String content, List<String> linkedMinecraftNicks) {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(author|nick|message)}");

    public static DiscordBridgeChatMessage fromPayload(Map<String, Object> payload) {
        // Missing fields become empty strings and every value is trimmed by text; a nick field
        // that is not a collection gives an empty list.
        return new DiscordBridgeChatMessage(text(payload.get("author")), text(payload.get("content")),
                payload.get("linked_minecraft_nicks") instanceof Collection<?> nicks
                        ? nicks.stream().map(DiscordBridgeState::text).toList() : List.of());
    }

    public String preferredMinecraftName() {
        // The first non-blank linked nick, or an empty string when there is none.
        return linkedMinecraftNicks.stream().filter(nick -> !nick.isBlank()).findFirst().orElse("");
    }

    // One pass, so values are never re-expanded; {nick} falls back to the author.
    public String renderTemplate(String template) {
        String nick = preferredMinecraftName().isBlank() ? author : preferredMinecraftName();
        // quoteReplacement keeps $ and \ in values literal. For example "{nick}: {message}" with
        // author "dev", no nicks and content "hi" renders "dev: hi"; unknown braces such as {foo}
        // stay unchanged.
        return template.isBlank() ? "" : PLACEHOLDER.matcher(template).replaceAll(match -> Matcher.quoteReplacement(
                switch (match.group(1)) {
                    case "author" -> author;
                    case "nick" -> nick;
                    default -> content;
                }));
    }

    // Plain text: Discord content is never parsed as MiniMessage.
    public Component toComponent() {
        return Component.text("[Discord] " + author + ": " + content);
    }
}

/*
 * Builds leavepulse.auth.* message keys and decides which chat commands a player may run before
 * logging in.
 */
package dev.ua.leavepulse.verified.auth;

import java.util.Locale;

public final class GameAuthFlow {
    public static String key(String name) {
        return "leavepulse.auth." + name;
    }

    public static boolean isAllowedCommand(String message) {
        // Only the first word counts, compared case-insensitively against the whole pattern: "/L
        // 1234" passes, but "/login2" or "login" without the slash does not.
        return message.split(" ", 2)[0].toLowerCase(Locale.ROOT).matches("/(login|l|register|reg)");
    }

    public static String timeoutKickKey() {
        return key("timeout_kick");
    }
}

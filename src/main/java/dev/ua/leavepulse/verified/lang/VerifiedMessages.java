/*
 * Holds the English default text for every message key and resolves keys at runtime. The defaults
 * are parsed once from a text block when the class loads. register copies them into a
 * LanguageManager and makes that manager the first source raw consults. The fallbacks are the
 * built-in default and then the key itself.
 */
package dev.ua.leavepulse.verified.lang;

import dev.ua.theroer.magicutils.lang.LanguageManager;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.LinkedHashMap;
import java.util.Map;

/** English defaults in MiniMessage, one `key=text` a line. */
public final class VerifiedMessages {
    /**
     * Insertion-ordered, so register hands the defaults over in the order they are written.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    /**
     * Volatile so a manager registered on one thread is seen on others. It is null until register
     * runs.
     */
    private static volatile LanguageManager language;

    static {
        // The text block strips the common indentation. String.split drops the trailing empty
        // string after the final newline, so every parsed line holds a key.
        for (String line : """
                leavepulse.default.maintenance_message=<red>Server is under maintenance.
                leavepulse.usage=<yellow>Usage: /leavepulse <status|reload|help|diagnostics>
                leavepulse.status.connected=<green>Gateway: connected.
                leavepulse.status.disconnected=<red>Gateway: not connected.
                leavepulse.reloaded=<green>Configuration reloaded.
                maintenance.enabled=<green>Maintenance on: {message}
                maintenance.disabled=<green>Maintenance off.
                maintenance.status=<gray>Maintenance: {state} ({message})
                whitelist.kick=<red>You are not whitelisted.
                whitelist.status=<gray>Whitelist: {state}, entries: {count}
                whitelist.synced=<green>Whitelist synced: {count} entries.
                whitelist.sync_failed=<red>Whitelist sync failed: {error}
                whitelist.unavailable=<red>Whitelist unavailable: no config.
                leavepulse.auth.register_prompt=<yellow>Register: /register <pin> <pin> (4-8 digits)
                leavepulse.auth.login_prompt=<yellow>Log in: /login <pin>
                leavepulse.auth.register_reminder=<red>Register first: /register <pin> <pin>
                leavepulse.auth.login_reminder=<red>Log in first: /login <pin>
                leavepulse.auth.bad_pin=<red>The PIN must be 4-8 digits.
                leavepulse.auth.pin_mismatch=<red>The PINs differ.
                leavepulse.auth.wrong_pin=<red>Wrong PIN.
                leavepulse.auth.registered=<green>Registered and logged in.
                leavepulse.auth.logged_in=<green>Logged in.
                leavepulse.auth.pin_changed=<green>PIN changed.
                leavepulse.auth.pin_not_changed=<red>Old PIN is wrong.
                leavepulse.auth.not_logged_in=<red>Log in first.
                leavepulse.auth.already_registered=<red>Already registered.
                leavepulse.auth.not_registered=<red>Not registered: /register <pin> <pin>
                leavepulse.auth.timeout_kick=<red>Login timed out.
                leavepulse.auth.players_only=<red>Players only.
                leavepulse.auth.gateway_error=<red>Auth server unreachable.
                leavepulse.auth.usage_login=<red>Usage: /login <pin>
                leavepulse.auth.usage_register=<red>Usage: /register <pin> <pin>
                leavepulse.auth.usage_changepin=<red>Usage: /changepin <old> <new>
                """.split("\n")) {
            // Splits at the first '=' only, so message text may itself contain '='. A line without
            // '=' would fail class initialization.
            String[] entry = line.split("=", 2);
            DEFAULTS.put(entry[0], entry[1]);
        }
    }

    private VerifiedMessages() {
    }

    public static void register(LanguageManager manager) {
        DEFAULTS.forEach(manager::add);
        // Published after the defaults are added, so a reader that sees the manager also sees
        // those defaults.
        language = manager;
    }

    public static String raw(String key) {
        LanguageManager manager = language;
        // A value from the manager wins. When it returns null, the built-in default is used, and
        // an unknown key comes back unchanged, e.g. raw("no.such.key") returns "no.such.key".
        String text = manager != null ? manager.get(key) : null;
        return text != null ? text : DEFAULTS.getOrDefault(key, key);
    }

    public static String raw(Audience audience, String key) {
        // Resolves the same text for every audience.
        return raw(key);
    }
}

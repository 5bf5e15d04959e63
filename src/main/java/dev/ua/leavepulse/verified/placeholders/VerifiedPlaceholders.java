/*
 * Registers the leavepulse placeholders for the plugin version and gateway status, and removes
 * them together by namespace.
 */
package dev.ua.leavepulse.verified.placeholders;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;

public final class VerifiedPlaceholders {
    private static final String NAMESPACE = "leavepulse";

    private VerifiedPlaceholders() {
    }

    public static void register(LeavePulseService service, String version) {
        MagicPlaceholders.register(NAMESPACE, "version", () -> version);
        // Evaluated on each lookup, so it follows the live connection state.
        MagicPlaceholders.register(NAMESPACE, "gateway", () -> service.isConnected() ? "connected" : "disconnected");
    }

    public static void unregister() {
        MagicPlaceholders.unregisterNamespace(NAMESPACE);
    }
}

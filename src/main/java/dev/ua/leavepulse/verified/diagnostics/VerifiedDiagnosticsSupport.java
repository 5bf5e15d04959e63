/*
 * Builds a callback that registers four live status lines with a diagnostics service. Each line
 * calls its supplier every time it is evaluated, so it shows the current state of a service that
 * was started, reloaded or stopped after registration. A null supplier result shows as "not
 * started", "unavailable" or "disabled".
 */
package dev.ua.leavepulse.verified.diagnostics;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class VerifiedDiagnosticsSupport {
    private VerifiedDiagnosticsSupport() {
    }

    public static Consumer<DiagnosticsService> registryConfigurer(Supplier<LeavePulseService> service,
                                                                  Supplier<WhitelistService> whitelist,
                                                                  Supplier<GameAuthService> gameAuth,
                                                                  Supplier<? extends AbstractMaintenanceController<?, ?>> maintenance,
                                                                  Supplier<?> extra) {
        return diagnostics -> {
            // Possible values are "not started", "connected" and "disconnected".
            diagnostics.register("gateway", () -> service.get() == null ? "not started" : service.get().isConnected() ? "connected" : "disconnected");
            // Example output: "enabled, 12 entries".
            diagnostics.register("whitelist", () -> whitelist.get() == null ? "unavailable"
                    : (whitelist.get().isEnabled() ? "enabled, " : "disabled, ") + whitelist.get().size() + " entries");
            // Reports enabled whenever an auth service object exists, without reading that
            // service's own settings.
            diagnostics.register("game_auth", () -> gameAuth.get() != null ? "enabled" : "disabled");
            diagnostics.register("maintenance", () -> maintenance.get() == null ? "unavailable"
                    : maintenance.get().isEnabled() ? "on (" + maintenance.get().currentMessageText() + ")" : "off");
        };
    }
}

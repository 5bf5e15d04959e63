/*
 * Builds the extras map sent with a metrics snapshot, adding snapshot kind, bStats, maintenance
 * and numeric values under fixed snake_case keys.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class MetricsExtras {
    public static Map<String, Object> base(MetricsSnapshotKind kind) {
        Map<String, Object> extras = new LinkedHashMap<>();
        // Kind names are lowercased, e.g. PERIODIC becomes "periodic".
        extras.put("snapshot_kind", kind.name().toLowerCase(Locale.ROOT));
        return extras;
    }

    public static void appendBStats(Map<String, Object> extras, BStatsSnapshot bStats) {
        // No bStats keys are written when no snapshot was read, and the UUID is left out when
        // blank.
        if (bStats != null) {
            extras.put("bstats_enabled", bStats.enabled());
            if (!bStats.serverUuid().isBlank()) {
                extras.put("bstats_server_uuid", bStats.serverUuid());
            }
        }
    }

    public static void appendMaintenance(Map<String, Object> extras, BooleanSupplier enabled, Supplier<String> message) {
        extras.put("maintenance_enabled", enabled.getAsBoolean());
        extras.put("maintenance_message", message.get());
    }

    public static void putIfValid(Map<String, Object> extras, String key, double value) {
        // Rejects NaN, infinities and negatives. For example, -1.0 is skipped while 0.0 is kept.
        if (Double.isFinite(value) && value >= 0) {
            extras.put(key, value);
        }
    }
}

/*
 * Builds metrics snapshots from the running Bukkit server: online and max players, version,
 * plain-text MOTD, an optional favicon and an extras map. Extras are filled in a fixed order: the
 * base entries for the kind, bStats, version info, software version, TPS, playtime, then
 * maintenance. The constructor swaps null flag and message suppliers for defaults, while playtime
 * and bStats are null-checked at snapshot time.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.FaviconCache;
import dev.ua.leavepulse.verified.metrics.MetricsExtras;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;
import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit implementation of metrics provider.
 */
public final class BukkitMetricsProvider implements MetricsProvider {
    /**
     * Flattens the MOTD component to plain text, dropping colours and formatting.
     */
    private static final PlainTextComponentSerializer PLAIN =
            PlainTextComponentSerializer.plainText();

    private final JavaPlugin plugin;
    private final BooleanSupplier includeFavicon;
    private final FaviconCache faviconCache;
    private final PlaytimeTracker playtime;
    private final Supplier<BStatsSnapshot> bStatsSupplier;
    private final BukkitVersionResolver versionResolver;
    private final BooleanSupplier maintenanceEnabled;
    private final Supplier<String> maintenanceMessageSupplier;

    /**
     * Creates BukkitMetricsProvider.
     *
     * @param plugin plugin value
     * @param includeFavicon includeFavicon value
     * @param playtime playtime value
     * @param bStatsSupplier bStatsSupplier value
     * @param maintenanceEnabled maintenanceEnabled value
     * @param maintenanceMessageSupplier maintenanceMessageSupplier value
     */
    public BukkitMetricsProvider(JavaPlugin plugin,
                                BooleanSupplier includeFavicon,
                                PlaytimeTracker playtime,
                                Supplier<BStatsSnapshot> bStatsSupplier,
                                BooleanSupplier maintenanceEnabled,
                                Supplier<String> maintenanceMessageSupplier) {
        this.plugin = plugin;
        // A null supplier becomes one that is always false, so the favicon is never loaded.
        this.includeFavicon = includeFavicon != null ? includeFavicon : () -> false;
        // Reads server-icon.png relative to the working directory, the same relative path the
        // avatar gateway command downloads to.
        this.faviconCache = new FaviconCache(Paths.get("server-icon.png"));
        this.playtime = playtime;
        this.bStatsSupplier = bStatsSupplier;
        this.versionResolver = new BukkitVersionResolver();
        // Null maintenance inputs become "disabled" and an empty message, so appendMaintenance
        // always gets non-null suppliers.
        this.maintenanceEnabled = maintenanceEnabled != null ? maintenanceEnabled : () -> false;
        this.maintenanceMessageSupplier = maintenanceMessageSupplier != null
                ? maintenanceMessageSupplier
                : () -> "";
    }

    /**
     * Captures a full metrics snapshot.
     *
     * @return computed value
     */
    @Override
    public MetricsSnapshot snapshot() {
        return snapshot(MetricsSnapshotKind.FULL);
    }

    /**
     * Captures the requested metrics snapshot.
     *
     * @param kind kind value
     * @return computed value
     */
    @Override
    public MetricsSnapshot snapshot(MetricsSnapshotKind kind) {
        // Without a plugin there is no server to read, so an empty snapshot is returned.
        if (plugin == null) {
            return MetricsSnapshot.empty();
        }
        Server server = plugin.getServer();
        // Counts are boxed so that a missing server yields null instead of zero.
        Integer online = server != null ? server.getOnlinePlayers().size() : null;
        Integer maxPlayers = server != null ? server.getMaxPlayers() : null;
        MinecraftVersionInfo versionInfo = versionResolver.resolve(server);
        String version = versionInfo.displayVersion();
        String motd = server != null ? PLAIN.serialize(server.motd()) : "";
        String favicon = "";
        // The favicon flag is asked on every snapshot. When it is false the favicon stays an empty
        // string.
        if (includeFavicon.getAsBoolean()) {
            favicon = faviconCache.load();
        }

        Map<String, Object> extras = MetricsExtras.base(kind);
        // When no bStats supplier was given, null is passed on.
        MetricsExtras.appendBStats(extras, bStatsSupplier != null ? bStatsSupplier.get() : null);

        // Version extras, software version and TPS are added only when a server exists.
        if (server != null) {
            versionInfo.appendExtras(extras);
            extras.put("server_software_version", server.getVersion());
            appendTps(extras, server);
        }

        if (playtime != null) {
            playtime.appendExtras(extras);
        }
        MetricsExtras.appendMaintenance(extras, maintenanceEnabled, maintenanceMessageSupplier);

        return new MetricsSnapshot(online, maxPlayers, version, motd, favicon, extras);
    }

    private void appendTps(Map<String, Object> extras, Server server) {
        // getTPS is found by name at runtime. A server class without a public getTPS, or a failed
        // call, gives null, and no TPS keys are added.
        Object result = ReflectiveAccess.publicMethod(server.getClass(), "getTPS")
                .flatMap(method -> ReflectiveAccess.invoke(method, server))
                .orElse(null);

        // Array entries are read by index as the 1, 5 and 15 minute values. A one-element array
        // adds only tps_1m, and each value goes through putIfValid.
        if (result instanceof double[] values && values.length > 0) {
            MetricsExtras.putIfValid(extras, "tps_1m", values[0]);
            if (values.length > 1) {
                MetricsExtras.putIfValid(extras, "tps_5m", values[1]);
            }
            if (values.length > 2) {
                MetricsExtras.putIfValid(extras, "tps_15m", values[2]);
            }
        }
    }
}

/*
 * Connects the plug-in to the gateway through a GatewayClient, announces itself, and pushes
 * metrics snapshots on a fixed interval. The constructor loads config.yml. start then builds the
 * client, waits briefly for a first connection and starts a tick that reschedules itself on a
 * managed scheduler. Each tick reconnects when the link is down; otherwise it sends a
 * metrics.ingest request, FULL on the first tick after a connect and PERIODIC after that. Every
 * outgoing message goes through send, which does nothing until start has created the client.
 */
package dev.ua.leavepulse.verified;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayClient;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

public final class LeavePulseService implements AutoCloseable {
    /**
     * Timeout in milliseconds handed to every one-way send from this service.
     */
    private static final long SEND_TIMEOUT_MS = 5000L;

    private final MagicRuntime runtime;
    private final LoggerCore logger;
    @Getter
    private final VerifiedConfig config;
    @Getter
    private volatile GatewayClient gatewayClient;
    /**
     * Written by the connect callback and read on the scheduler thread, hence volatile; it makes
     * the first snapshot after each connection a FULL one.
     */
    private volatile boolean fullSnapshotDue;
    private ManagedScheduler scheduler;
    private MetricsProvider metrics;
    private String version;
    private String platform;

    public LeavePulseService(MagicRuntime runtime, LoggerCore logger) {
        this.runtime = runtime;
        this.logger = logger;
        VerifiedConfig loaded = null;
        try {
            // A RuntimeException while registering is only logged and leaves config null.
            loaded = runtime.configManager().register(VerifiedConfig.class, "config.yml");
        } catch (RuntimeException error) {
            logger.warn("Could not load config.yml: " + error.getMessage());
        }
        this.config = loaded;
    }

    public void start(MetricsProvider metrics, AbstractGatewayCommandHandler handler, String version, String platform) {
        // With no config nothing is started, so isConnected stays false and send drops every
        // message.
        if (config == null) {
            return;
        }
        this.metrics = metrics;
        this.version = version;
        this.platform = platform;
        gatewayClient = new GatewayClient(URI.create(config.getGateway().getUrl()), config.getGateway().getToken(), handler::handle);
        try {
            // Waits at most five seconds; a failure or timeout is only logged, because each tick
            // retries connect while the link is down.
            connect().get(5, TimeUnit.SECONDS);
        } catch (Exception error) {
            logger.warn("Could not connect to the gateway at " + config.getGateway().getUrl() + "; retrying every interval.");
        }
        // The scheduler must exist before scheduleTick, which schedules on it.
        scheduler = TaskSchedulers.newManagedScheduler("leavepulse-ingest");
        scheduleTick();
    }

    public boolean isConnected() {
        return gatewayClient != null && gatewayClient.isConnected();
    }

    public void notifyBridgePowerEvent(String event, String platform) {
        // Map.of rejects null values, so a null event or platform throws NullPointerException
        // here.
        send("bridge.power", Map.of("event", event, "platform", platform));
    }

    public void publishPlayerEvent(String method, UUID playerId, String playerName, long sessionSeconds) {
        // sessionSeconds is boxed to a Long in the payload; a null playerId throws on toString.
        send(method, Map.of("player_id", playerId.toString(), "player_name", playerName, "session_seconds", sessionSeconds));
    }

    public void reload() {
        // Only asks the config manager to reload; the gateway client built in start is not
        // recreated here.
        runtime.configManager().reload();
    }

    @Override
    public void close() {
        // Both checks let close run safely when start returned early or never ran.
        if (scheduler != null) {
            scheduler.close();
        }
        if (gatewayClient != null) {
            gatewayClient.close();
        }
    }

    private CompletableFuture<Void> connect() {
        // The full-snapshot flag and the hello are set only when the connect future completes
        // normally; a failed connect skips both.
        return gatewayClient.connect().thenRun(() -> {
            fullSnapshotDue = true;
            logger.info("Connected to the gateway.");
            send("agent.hello", Map.of("plugin_version", version, "platform", platform));
        });
    }

    private void scheduleTick() {
        // Rescheduling sits in finally so an exception from tick does not end the loop; the
        // interval is re-read each round and floored at one second, so 0 or a negative value means
        // one second.
        scheduler.executor().schedule(() -> {
            try {
                tick();
            } finally {
                scheduleTick();
            }
        }, Math.max(1, config.getIngest().getIntervalSeconds()), TimeUnit.SECONDS);
    }

    private void tick() {
        if (!isConnected()) {
            // The connect future is not awaited; the next tick checks the link again.
            connect();
            return;
        }
        MetricsSnapshotKind kind = fullSnapshotDue ? MetricsSnapshotKind.FULL : MetricsSnapshotKind.PERIODIC;
        // Cleared before taking the snapshot so exactly one FULL snapshot follows each connect.
        fullSnapshotDue = false;
        MetricsSnapshot snapshot = metrics.snapshot(kind);
        // A LinkedHashMap keeps the field order and, unlike Map.of, accepts null snapshot values.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("online_players", snapshot.onlinePlayers());
        payload.put("max_players", snapshot.maxPlayers());
        payload.put("version", snapshot.version());
        payload.put("motd", snapshot.motd());
        payload.put("favicon", snapshot.favicon());
        payload.put("extras", snapshot.extras());
        send("metrics.ingest", payload);
    }

    private void send(String method, Map<String, Object> payload) {
        // The volatile field is read once so the null check and the call use the same client.
        GatewayClient client = gatewayClient;
        if (client != null) {
            client.sendOneWayRequest(method, payload, SEND_TIMEOUT_MS);
        }
    }
}

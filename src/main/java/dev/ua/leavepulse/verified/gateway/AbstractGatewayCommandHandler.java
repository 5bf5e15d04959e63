/*
 * Routes commands from the gateway to the service that handles each one and returns every answer
 * as a future GatewayCommandResult. Maintenance changes and Discord chat delivery run on the
 * platform main thread through runOnMain. Whitelist updates run on the calling thread, and team
 * sync returns the sync service's own future. Subclasses supply motd and avatar handling and can
 * take over Discord delivery through two hooks that return null to fall through. The maintenance,
 * whitelist and team services are attached after construction, and each command answers as
 * unavailable while its service is still null.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.Setter;

import net.kyori.adventure.text.Component;

/** Dispatches the gateway's commands to the parts that own them; the platform adds MOTD and avatar. */
public abstract class AbstractGatewayCommandHandler {
    protected final DiscordBridgeState bridgeState;
    private final Platform platform;
    private final LoggerCore logger;
    /**
     * Volatile so a service set on one thread is seen by the gateway thread that calls handle.
     */
    @Setter
    private volatile AbstractMaintenanceController<?, ?> maintenanceController;
    @Setter
    private volatile WhitelistService whitelistService;
    @Setter
    private volatile LuckPermsTeamSyncService teamSyncService;

    protected AbstractGatewayCommandHandler(Platform platform, LoggerCore logger, DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.logger = logger;
        this.bridgeState = bridgeState;
    }

    public CompletableFuture<GatewayCommandResult> handle(String command, Map<String, Object> payload) {
        // An unknown command produces an error result rather than an exception, e.g. "foo" answers
        // "unsupported: foo".
        return switch (command) {
            case "motd" -> handleMotdCommand(payload);
            case "avatar" -> handleAvatarCommand(payload);
            case "maintenance" -> handleMaintenance(payload);
            // The whitelist service applies the payload synchronously on this thread, and its
            // return value is sent back as count.
            case "whitelist.update" -> completed(whitelistService == null
                    ? GatewayCommandResult.error("whitelist unavailable")
                    : GatewayCommandResult.ok(Map.of("count", whitelistService.apply(payload))));
            case "team.sync" -> teamSyncService == null
                    ? completed(GatewayCommandResult.error("team sync unavailable"))
                    : teamSyncService.sync(payload);
            case "bridge.config" -> {
                // The state is updated before isEnabled is read, so the reply reports the enabled
                // flag that the new config produced.
                bridgeState.update(payload);
                yield completed(GatewayCommandResult.ok(Map.of("enabled", bridgeState.isEnabled())));
            }
            // The payload is parsed on the calling thread. handleDiscordMessage then checks the
            // bridge flag before doing any main-thread work.
            case "bridge.discord_message" -> handleDiscordMessage(DiscordBridgeChatMessage.fromPayload(payload));
            default -> completed(GatewayCommandResult.unsupported(command));
        };
    }

    protected abstract CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload);

    protected abstract CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload);

    // Lets the platform deliver a Discord message itself; null continues with the shared flow.
    protected GatewayCommandResult beforeBridgeDiscordMessage(DiscordBridgeChatMessage chat) {
        return null;
    }

    // Lets the platform show it as a linked player's chat; null falls back to a broadcast.
    protected GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent) {
        return null;
    }

    /**
     * Completes the future with the task's value once the platform runs it on the main thread. A
     * RuntimeException from the task completes the future exceptionally, and GatewayClient turns
     * that into an error reply carrying the exception message.
     */
    protected <T> CompletableFuture<T> runOnMain(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        platform.runOnMain(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    protected void logInfo(String message) {
        logger.info(message);
    }

    protected void logWarn(String message) {
        logger.warn(message);
    }

    private CompletableFuture<GatewayCommandResult> handleMaintenance(Map<String, Object> payload) {
        // Reads the volatile field once, so a concurrent setter cannot swap or clear the
        // controller between the null check and its use.
        AbstractMaintenanceController<?, ?> controller = maintenanceController;
        if (controller == null) {
            return completed(GatewayCommandResult.error("maintenance unavailable"));
        }
        // Only a real Boolean true enables maintenance. A missing value or the string "true" both
        // mean disable.
        boolean enabled = Boolean.TRUE.equals(payload.get("enabled"));
        // A missing or non-string message becomes null, which leaves the controller on its default
        // kick text.
        String message = payload.get("message") instanceof String text ? text : null;
        return runOnMain(() -> {
            controller.setEnabled(enabled, message);
            // currentMessageText is read after setEnabled, so the reply carries the text that
            // players were kicked with.
            return GatewayCommandResult.ok(Map.of("enabled", enabled, "message", controller.currentMessageText()));
        });
    }

    private CompletableFuture<GatewayCommandResult> handleDiscordMessage(DiscordBridgeChatMessage chat) {
        // Checked before scheduling, so a disabled bridge answers at once without touching the
        // main thread.
        if (!bridgeState.isEnabled()) {
            return completed(GatewayCommandResult.error("bridge is disabled"));
        }
        return runOnMain(() -> {
            // Delivery tries the platform hook first, then linked-player spoofing if the bridge
            // allows it, then a broadcast. The first non-null result wins.
            GatewayCommandResult result = beforeBridgeDiscordMessage(chat);
            if (result == null && bridgeState.shouldSpoofLinkedPlayers()) {
                result = trySpoofLinkedPlayer(chat, chat.content());
            }
            if (result != null) {
                return result;
            }
            Component message = chat.toComponent();
            // In the fallback, every online player receives the same rendered component.
            platform.onlinePlayers().forEach(player -> player.send(message));
            return GatewayCommandResult.ok(Map.of("status", "broadcast"));
        });
    }

    private static CompletableFuture<GatewayCommandResult> completed(GatewayCommandResult result) {
        return CompletableFuture.completedFuture(result);
    }
}

/*
 * Publishes join events for players already online when start runs and leave events for players
 * still online at close. It keeps the playtime tracker in step with both.
 */
package dev.ua.leavepulse.verified.lifecycle;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.platform.Platform;

// The players online at start or stop, whom the listener never sees.
public record PlatformPlayerLifecycleRelay(Platform platform, LeavePulseService service, PlaytimeTracker playtime, DiscordBridgeState bridgeState) implements AutoCloseable {
    public void start() {
        platform.onlinePlayers().forEach(player -> {
            playtime.join(player.id());
            // Join events report 0 seconds of playtime.
            service.publishPlayerEvent("player.join", player.id(), player.name(), 0);
        });
    }

    @Override
    public void close() {
        // Each leave reports the seconds since that player's tracked join, or 0 when no join was
        // recorded.
        platform.onlinePlayers().forEach(player -> service.publishPlayerEvent("player.leave", player.id(), player.name(), playtime.quit(player.id())));
    }
}

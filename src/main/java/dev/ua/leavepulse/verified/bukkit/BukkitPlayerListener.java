/*
 * Reports joins and quits to the gateway and tracks play sessions. Both handlers run at MONITOR
 * priority, after other listeners. A join starts playtime tracking; a quit sends the length that
 * PlaytimeTracker.quit returns.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public record BukkitPlayerListener(LeavePulseService service, PlaytimeTracker playtime, DiscordBridgeState bridgeState) implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        playtime.join(player.getUniqueId());
        // A join always reports zero session seconds.
        service.publishPlayerEvent("player.join", player.getUniqueId(), player.getName(), 0);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // playtime.quit ends tracking and its result becomes the session length in the leave
        // event.
        service.publishPlayerEvent("player.leave", player.getUniqueId(), player.getName(), playtime.quit(player.getUniqueId()));
    }
}

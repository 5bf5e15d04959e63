/*
 * Enforces the whitelist when players log in and, on demand, against players already online. A
 * player is refused when WhitelistService does not allow them and the resolver finds no bypass
 * permission. Both paths use the whitelist.kick message.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.bukkit.BukkitThreading;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public record BukkitWhitelistListener(JavaPlugin plugin, WhitelistService whitelist, VerifiedConfig config, BukkitPreLoginPermissionResolver permissionResolver) implements Listener {
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // An earlier refusal (e.g. maintenance) keeps its message.
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED && isRefused(event.getUniqueId(), event.getName())) {
            // The isRefused check runs only while the result is still ALLOWED, so refused logins
            // skip the bypass lookup.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, MessageParser.parseSmart(VerifiedMessages.raw("whitelist.kick")));
        }
    }

    public void reconcileOnlinePlayers() {
        // Runs on the global server thread through BukkitThreading; the copy keeps kicks from
        // changing the collection being iterated.
        BukkitThreading.runGlobal(plugin, () -> {
            for (Player player : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
                if (isRefused(player.getUniqueId(), player.getName())) {
                    player.kick(MessageParser.parseSmart(VerifiedMessages.raw("whitelist.kick")));
                }
            }
        });
    }

    private boolean isRefused(UUID playerId, String playerName) {
        // The bypass lookup runs only for players the whitelist does not allow.
        return !whitelist.isAllowed(playerId, playerName) && !permissionResolver.hasWhitelistBypass(playerId, playerName);
    }
}

/*
 * Decides whether a player may skip the maintenance or whitelist checks. Operators always may;
 * otherwise, when LuckPerms is loaded, the matching permission decides. The player name is not
 * used.
 */
package dev.ua.leavepulse.verified.bukkit;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;

import org.bukkit.plugin.java.JavaPlugin;

public record BukkitPreLoginPermissionResolver(JavaPlugin plugin) {
    public boolean hasMaintenanceBypass(UUID playerId, String playerName) {
        return hasBypass(playerId, "leavepulse.maintenance.bypass");
    }

    public boolean hasWhitelistBypass(UUID playerId, String playerName) {
        return hasBypass(playerId, "leavepulse.whitelist.bypass");
    }

    private boolean hasBypass(UUID playerId, String permission) {
        // LuckPerms classes are touched only when it is loaded.
        return plugin.getServer().getOfflinePlayer(playerId).isOp() || plugin.getServer().getPluginManager().getPlugin("LuckPerms") != null
                && LuckPermsProvider.get().getUserManager().loadUser(playerId).join().getCachedData().getPermissionData().checkPermission(permission).asBoolean();
    }
}

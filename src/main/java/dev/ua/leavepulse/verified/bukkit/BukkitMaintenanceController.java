package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.bukkit.BukkitThreading;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Bukkit-specific maintenance controller built on the shared controller. */
public final class BukkitMaintenanceController extends AbstractMaintenanceController<Player, Component> {
    private final JavaPlugin plugin;
    private final BukkitPreLoginPermissionResolver permissionResolver;

    /**
     * Creates BukkitMaintenanceController.
     *
     * @param platform platform value
     * @param plugin plugin value
     * @param permissionResolver permissionResolver value
     */
    public BukkitMaintenanceController(
            Platform platform,
            JavaPlugin plugin,
            BukkitPreLoginPermissionResolver permissionResolver) {
        // The base controller gets this as its default kick message.
        super(platform, MessageParser.parseSmart("Server is under maintenance."));
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.permissionResolver = Objects.requireNonNull(permissionResolver, "permissionResolver");
    }

    /**
     * Runs current ping description.
     *
     * @return computed value
     */
    public Component currentPingDescription() {
        // Returns null while maintenance is off, so callers can tell there is no maintenance text
        // to show.
        return isEnabled() ? currentKickMessage() : null;
    }

    /**
     * Checks whether block.
     *
     * @param playerId player id value
     * @param playerName player name value
     * @return true when condition holds
     */
    public boolean shouldBlock(UUID playerId, String playerName) {
        // isEnabled is checked first, so the permission resolver is consulted only during
        // maintenance.
        return isEnabled() && !hasBypass(playerId, playerName);
    }

    private boolean hasBypass(UUID playerId, String playerName) {
        return permissionResolver.hasMaintenanceBypass(playerId, playerName);
    }

    @Override
    protected Component renderMessage(String message) {
        return MessageParser.parseSmart(message);
    }

    @Override
    protected Iterable<Player> onlinePlayers() {
        // A copy is returned, so kicking players while iterating never touches the server's live
        // collection.
        return new ArrayList<>(plugin.getServer().getOnlinePlayers());
    }

    @Override
    protected void disconnect(Player player, Component message) {
        if (player == null) {
            return;
        }
        // The kick is scheduled on the player's own scheduler, not on the calling thread.
        BukkitThreading.runEntity(plugin, player, () -> player.kick(message));
    }
}

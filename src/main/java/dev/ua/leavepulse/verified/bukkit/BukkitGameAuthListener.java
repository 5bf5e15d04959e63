/*
 * Blocks players who have not finished game auth by cancelling their Bukkit events whenever the
 * inherited shouldRestrict check says so. Join and quit are passed to the base class's handleJoin
 * and handleQuit, keyed by the player's UUID. The base class calls back through the overrides at
 * the end of the class to get IDs, schedule work, check presence and send keyed messages. Timeouts
 * end in a kick. Every message text is looked up by key through VerifiedMessages and parsed as
 * MiniMessage markup before it is shown.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.auth.AbstractGameAuthListener;
import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.bukkit.BukkitAudienceWrapper;
import dev.ua.theroer.magicutils.platform.bukkit.BukkitThreading;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit listener that restricts players until they complete game auth.
 */
public final class BukkitGameAuthListener extends AbstractGameAuthListener<Player> implements Listener {

    /**
     * A single parser shared by sendKey and the timeout kick, which turns the raw keyed text into
     * a component.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private final JavaPlugin plugin;
    /**
     * Read again on every move event rather than cached, so the movement flag is taken as it
     * stands when each event fires.
     */
    private final VerifiedConfig config;

    /**
     * Creates BukkitGameAuthListener.
     *
     * @param plugin plugin value
     * @param authService authService value
     * @param config config value
     */
    public BukkitGameAuthListener(JavaPlugin plugin, GameAuthService authService, VerifiedConfig config) {
        // The auth service goes to the base class, which holds the auth state that shouldRestrict,
        // handleJoin and handleQuit work with.
        super(authService);
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Runs on join.
     *
     * @param event event value
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST priority makes this run before listeners of higher priority for the same join.
        // The IP argument is null when the player's address is unknown.
        Player player = event.getPlayer();
        handleJoin(player, player.getUniqueId(), player.getName(), resolveIpAddress(player));
    }

    /**
     * Runs on quit.
     *
     * @param event event value
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A null event or player is ignored, so handleQuit never receives a null UUID from here.
        if (event == null || event.getPlayer() == null) {
            return;
        }
        handleQuit(event.getPlayer().getUniqueId());
    }

    /**
     * Runs on block break.
     *
     * @param event event value
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Break, place, chat and blocked commands cancel the event and send a reminder. Interact,
        // entity interact and damage only cancel and send no message.
        if (shouldRestrict(event.getPlayer())) {
            event.setCancelled(true);
            sendAuthReminder(event.getPlayer());
        }
    }

    /**
     * Runs on block place.
     *
     * @param event event value
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (shouldRestrict(event.getPlayer())) {
            event.setCancelled(true);
            sendAuthReminder(event.getPlayer());
        }
    }

    /**
     * Runs on interact.
     *
     * @param event event value
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Cancelling covers both block and air clicks that reach this event, and no reminder is
        // sent.
        if (shouldRestrict(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs on interact entity.
     *
     * @param event event value
     */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (shouldRestrict(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs on damage.
     *
     * @param event event value
     */
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only damage dealt by a Player entity is checked; damage taken by a restricted player
        // passes untouched.
        if (event.getDamager() instanceof Player player) {
            if (shouldRestrict(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs on chat.
     *
     * @param event event value
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        // AsyncChatEvent can fire off the main thread, so shouldRestrict and sendAuthReminder may
        // run on an async chat thread here.
        if (shouldRestrict(event.getPlayer())) {
            event.setCancelled(true);
            sendAuthReminder(event.getPlayer());
        }
    }

    /**
     * Runs on command.
     *
     * @param event event value
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!shouldRestrict(event.getPlayer())) {
            return;
        }
        // Commands that GameAuthFlow allows pass through even for restricted players. The check
        // gets the full raw message, leading slash included.
        if (GameAuthFlow.isAllowedCommand(event.getMessage())) {
            return;
        }
        event.setCancelled(true);
        sendAuthReminder(event.getPlayer());
    }

    /**
     * Runs on move.
     *
     * @param event event value
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        // When movement before auth is allowed, the event is left alone before any restriction
        // check is made.
        if (config.getGameAuth().isAllowMovementBeforeAuth()) {
            return;
        }
        if (!shouldRestrict(event.getPlayer())) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        // A null destination is replaced by the starting location, so the player stays put.
        if (to == null) {
            event.setTo(from);
            return;
        }
        // Only a change of block column is undone. Moving from (10.2, 64, 5.7) to (10.9, 65, 5.1)
        // keeps X 10 and Z 5 and is allowed, so turning, jumping and falling still work. Moving to
        // X 11.1 resets the player to the start.
        if (from.getBlockX() != to.getBlockX() || from.getBlockZ() != to.getBlockZ()) {
            event.setTo(from);
        }
    }

    @Override
    public void onAuthTimeout(UUID playerId) {
        // The player is looked up by UUID on the global task, and the kick then runs on that
        // player's own task. A player who has left before the lookup is skipped.
        BukkitThreading.runGlobal(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            BukkitThreading.runEntity(plugin, player, () -> player.kick(MINI.deserialize(VerifiedMessages.raw(audience(player), GameAuthFlow.timeoutKickKey()))));
        });
    }

    @Override
    protected UUID playerId(Player player) {
        return player != null ? player.getUniqueId() : null;
    }

    /**
     * Tasks run on the player's entity task through BukkitThreading. A null player or task is
     * dropped without scheduling anything.
     */
    @Override
    protected void schedulePlayerTask(Player player, Runnable task) {
        if (player == null || task == null) {
            return;
        }
        BukkitThreading.runEntity(plugin, player, task);
    }

    @Override
    protected boolean isPlayerActive(Player player) {
        return player != null && player.isOnline();
    }

    @Override
    protected void sendKey(Player player, String key) {
        // The raw text is looked up for this player's audience. A null player gives a null
        // audience, and that or a null key sends nothing.
        Audience audience = audience(player);
        if (audience == null || key == null) {
            return;
        }
        audience.send(MINI.deserialize(VerifiedMessages.raw(audience, key)));
    }

    private Audience audience(Player player) {
        // A new wrapper is built on each call rather than kept.
        return player != null ? new BukkitAudienceWrapper(player) : null;
    }

    private String resolveIpAddress(Player player) {
        // Returns null when the address is unknown. Otherwise it returns the IP as a numeric
        // string with no port.
        if (player.getAddress() == null) {
            return null;
        }
        return player.getAddress().getAddress().getHostAddress();
    }
}

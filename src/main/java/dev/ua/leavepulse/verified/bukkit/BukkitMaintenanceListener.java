/*
 * Rejects players at async pre-login while maintenance blocks them, using the controller's
 * shouldBlock with their UUID and name. Denied players get the controller's current kick message.
 * A null event or controller lets everyone through.
 */
package dev.ua.leavepulse.verified.bukkit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/** Denies pre-login for players without bypass while maintenance is enabled. */
public final class BukkitMaintenanceListener implements Listener {
    private final BukkitMaintenanceController maintenanceController;

    public BukkitMaintenanceListener(BukkitMaintenanceController maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event == null || maintenanceController == null) {
            return;
        }
        if (!maintenanceController.shouldBlock(event.getUniqueId(), event.getName())) {
            return;
        }
        // KICK_OTHER denies the login with the controller's current message as the reason.
        event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                maintenanceController.currentKickMessage()
        );
    }
}

/*
 * Platform-neutral glue between player events and GameAuthService for a player type P. Subclasses
 * supply the player id, scheduling, liveness check and message delivery. The listener answers
 * joins with the prompt key from the service and forwards quits, restriction checks and reminders
 * to it.
 */
package dev.ua.leavepulse.verified.auth;

import java.util.UUID;

public abstract class AbstractGameAuthListener<P> {
    protected final GameAuthService authService;

    protected AbstractGameAuthListener(GameAuthService authService) {
        this.authService = authService;
        // Installs this listener's onAuthTimeout as the service's timeout handler, replacing any
        // handler set before.
        authService.setTimeoutHandler(this::onAuthTimeout);
    }

    public void handleJoin(P player, UUID playerId, String name, String ip) {
        // The prompt follows the gateway's answer, off the player's thread.
        authService.open(playerId, name, ip).thenAccept(key -> schedulePlayerTask(player, () -> {
            if (isPlayerActive(player)) {
                sendKey(player, key);
            }
        }));
    }

    public void handleQuit(UUID playerId) {
        authService.close(playerId);
    }

    public boolean shouldRestrict(P player) {
        return authService.isRestricted(playerId(player));
    }

    public void sendAuthReminder(P player) {
        // The reminder depends on whether the session knows the player is unregistered.
        sendKey(player, authService.reminderKey(playerId(player)));
    }

    public abstract void onAuthTimeout(UUID playerId);

    protected abstract UUID playerId(P player);

    protected abstract void schedulePlayerTask(P player, Runnable task);

    protected abstract boolean isPlayerActive(P player);

    protected abstract void sendKey(P player, String key);
}

/*
 * Switches maintenance mode on and off, holds the kick message, and kicks everyone online when it
 * switches on. Subclasses bind the player type P and message type C and supply rendering, the
 * online player list and the disconnect.
 */
package dev.ua.leavepulse.verified.maintenance;

import dev.ua.theroer.magicutils.platform.Platform;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public abstract class AbstractMaintenanceController<P, C> {
    private volatile boolean enabled;
    private volatile C defaultKickMessage;
    private volatile C customKickMessage;

    protected AbstractMaintenanceController(Platform platform, C defaultKickMessage) {
        this.defaultKickMessage = defaultKickMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled, String message) {
        // A custom message is kept only when enabling with non-blank text. Disabling, or a blank
        // message, falls back to the default.
        customKickMessage = enabled && message != null && !message.isBlank() ? renderMessage(message) : null;
        // The message is stored before the flag, so a thread that reads enabled as true also sees
        // the matching message.
        this.enabled = enabled;
        if (enabled) {
            // Read once, so every player is kicked with the same message.
            C kickMessage = currentKickMessage();
            onlinePlayers().forEach(player -> disconnect(player, kickMessage));
        }
    }

    public C currentKickMessage() {
        C custom = customKickMessage;
        return custom != null ? custom : defaultKickMessage;
    }

    public String currentMessageText() {
        C message = currentKickMessage();
        // A Component is flattened to plain text; any other message type goes through
        // String.valueOf.
        return message instanceof Component component ? PlainTextComponentSerializer.plainText().serialize(component) : String.valueOf(message);
    }

    public void updateDefaultMessage(String message) {
        defaultKickMessage = renderMessage(message);
    }

    protected abstract C renderMessage(String message);

    protected abstract Iterable<P> onlinePlayers();

    protected abstract void disconnect(P player, C message);
}

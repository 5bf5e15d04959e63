/*
 * Provides /maintenance with on, off and status subcommands. It toggles the maintenance controller
 * and reports its state. Each reply fills {state} and {message} from the controller after the
 * change, so a confirmation shows the new state.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.bukkit.BukkitMaintenanceController;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import net.kyori.adventure.text.minimessage.MiniMessage;

public final class MaintenanceCommand extends MagicCommand {
    private final BukkitMaintenanceController controller;
    private final LoggerCore logger;

    public MaintenanceCommand(Platform platform, BukkitMaintenanceController controller, LoggerCore logger) {
        super("maintenance", "maintenance");
        this.controller = controller;
        this.logger = logger;
        // The arguments after on, joined with single spaces, become the message; with none it is
        // an empty string.
        addSubCommand("on", (sender, args) -> toggle(sender, true, String.join(" ", args)));
        // off passes a null message.
        addSubCommand("off", (sender, args) -> toggle(sender, false, null));
        addSubCommand("status", this::executeDefault);
    }

    @Override
    protected void executeDefault(Audience sender, String[] args) {
        reply(sender, "maintenance.status");
    }

    private void toggle(Audience sender, boolean enabled, String message) {
        controller.setEnabled(enabled, message);
        logger.info("Maintenance " + (enabled ? "enabled" : "disabled") + " by " + sender.name());
        reply(sender, enabled ? "maintenance.enabled" : "maintenance.disabled");
    }

    private void reply(Audience sender, String key) {
        // Tags in the maintenance text are escaped so they show literally, for example "<red>Soon"
        // appears as written; {state} becomes on or off.
        sender.send(MessageParser.parseSmart(VerifiedMessages.raw(sender, key).replace("{state}", controller.isEnabled() ? "on" : "off")
                .replace("{message}", MiniMessage.miniMessage().escapeTags(controller.currentMessageText()))));
    }
}

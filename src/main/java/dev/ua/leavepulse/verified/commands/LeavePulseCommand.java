/*
 * Provides /leavepulse with status and reload subcommands; without a subcommand it prints usage.
 * status reports whether the gateway link is up, and reload asks the service to reload config,
 * logs who did it and confirms.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

public final class LeavePulseCommand extends MagicCommand {
    public LeavePulseCommand(Platform platform, LeavePulseService service, LoggerCore logger) {
        super("leavepulse", "admin");
        addSubCommand("status", (sender, args) -> reply(sender,
                service.isConnected() ? "leavepulse.status.connected" : "leavepulse.status.disconnected"));
        addSubCommand("reload", (sender, args) -> {
            service.reload();
            logger.info("Configuration reloaded by " + sender.name() + ".");
            reply(sender, "leavepulse.reloaded");
        });
    }

    @Override
    protected void executeDefault(Audience sender, String[] args) {
        reply(sender, "leavepulse.usage");
    }

    private static void reply(Audience sender, String key) {
        // Replies on the calling thread, unlike the auth commands, which wait for a future.
        sender.send(MessageParser.parseSmart(VerifiedMessages.raw(sender, key)));
    }
}

/*
 * Provides /lpwhitelist with status and sync subcommands. status reports the whitelist state and
 * size; sync asks WhitelistService to fetch and replies with the outcome. A null WhitelistService
 * is allowed: status then reports unavailable and sync falls back to status.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import net.kyori.adventure.text.minimessage.MiniMessage;

public final class WhitelistCommand extends MagicCommand {
    private final WhitelistService whitelist;

    public WhitelistCommand(Platform platform, WhitelistService whitelist, LoggerCore logger) {
        super("lpwhitelist", "whitelist");
        this.whitelist = whitelist;
        addSubCommand("status", this::executeDefault);
        addSubCommand("sync", (sender, args) -> {
            if (whitelist == null) {
                executeDefault(sender, args);
                return;
            }
            // The error is a CompletionException around the gateway's.
            whitelist.fetch().whenComplete((count, error) -> platform.runOnMain(() -> reply(sender,
                    error == null ? "whitelist.synced" : "whitelist.sync_failed", error == null ? "" : String.valueOf(error.getCause().getMessage()))));
        });
    }

    @Override
    protected void executeDefault(Audience sender, String[] args) {
        reply(sender, whitelist == null ? "whitelist.unavailable" : "whitelist.status", "");
    }

    private void reply(Audience sender, String key, String error) {
        String text = VerifiedMessages.raw(sender, key);
        if (whitelist != null) {
            // Placeholders are filled only when a whitelist exists; the unavailable message is
            // sent as written.
            text = text.replace("{state}", whitelist.isEnabled() ? "on" : "off").replace("{count}", String.valueOf(whitelist.size()));
        }
        // The error text is escaped so tags in it display literally instead of being parsed.
        sender.send(MessageParser.parseSmart(text.replace("{error}", MiniMessage.miniMessage().escapeTags(error))));
    }
}

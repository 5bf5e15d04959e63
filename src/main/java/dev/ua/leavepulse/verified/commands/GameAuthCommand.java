/*
 * Runs a player auth command. It checks the sender and the argument count, runs the action, and
 * sends the key the action completes with as a message. Subclasses pass name, arity, action and
 * aliases through the package-private constructor.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

// /login <pin> (alias /l) and base of the other auth commands; the service does the logging.
public class GameAuthCommand extends MagicCommand {
    private final Platform platform;
    /**
     * The exact number of arguments the command accepts.
     */
    private final int arity;
    /**
     * Takes the player id and arguments and completes with a message key.
     */
    private final BiFunction<UUID, String[], CompletableFuture<String>> action;

    public GameAuthCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        this("login", 1, platform, (playerId, args) -> authService.login(playerId, args[0]), "l");
    }

    GameAuthCommand(String name, int arity, Platform platform, BiFunction<UUID, String[], CompletableFuture<String>> action, String... aliases) {
        super(name, null, aliases);
        this.platform = platform;
        this.arity = arity;
        this.action = action;
    }

    @Override
    protected void executeDefault(Audience sender, String[] args) {
        UUID playerId = sender.id();
        if (playerId == null || args.length != arity) {
            // Senders without an id get players_only; a wrong count gets usage_ plus the command
            // name, for example usage_register for "/reg 1234".
            reply(sender, GameAuthFlow.key(playerId == null ? "players_only" : "usage_" + name()));
        } else {
            // The future may complete on the gateway's thread, which is why reply switches to the
            // main thread.
            action.apply(playerId, args).thenAccept(key -> reply(sender, key));
        }
    }

    private void reply(Audience sender, String key) {
        platform.runOnMain(() -> sender.send(MessageParser.parseSmart(VerifiedMessages.raw(sender, key))));
    }
}

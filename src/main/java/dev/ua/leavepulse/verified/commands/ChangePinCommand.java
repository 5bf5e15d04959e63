/*
 * Runs /changepin with old and new PIN, forwarding both to GameAuthService.changePin.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

public final class ChangePinCommand extends GameAuthCommand {
    public ChangePinCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        super("changepin", 2, platform, (playerId, args) -> authService.changePin(playerId, args[0], args[1]));
    }
}

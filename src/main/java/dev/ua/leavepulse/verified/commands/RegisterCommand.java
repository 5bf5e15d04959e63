/*
 * Runs /register (alias /reg) with PIN and confirmation, forwarding both to
 * GameAuthService.register, which checks the format and the match before contacting the gateway.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

public final class RegisterCommand extends GameAuthCommand {
    public RegisterCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        super("register", 2, platform, (playerId, args) -> authService.register(playerId, args[0], args[1]), "reg");
    }
}

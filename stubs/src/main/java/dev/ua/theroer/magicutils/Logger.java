// Stand-in for magicutils.
package dev.ua.theroer.magicutils;

import dev.ua.theroer.magicutils.logger.LoggerCore;

public record Logger(LoggerCore getCore) {
    public void info(String message) { getCore.info(message); }
}

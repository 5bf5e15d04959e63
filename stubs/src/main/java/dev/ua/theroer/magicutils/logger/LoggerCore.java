// Stand-in for magicutils.
package dev.ua.theroer.magicutils.logger;

public record LoggerCore(String name) {
    public void info(String message) { System.out.println("[" + name + "] " + message); }
    public void warn(String message) { info("WARN " + message); }
}

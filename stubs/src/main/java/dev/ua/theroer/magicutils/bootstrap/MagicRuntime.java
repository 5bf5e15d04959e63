// Stand-in for magicutils.
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;
import java.util.Deque;

// closers: newest first; one that fails does not stop the others.
public record MagicRuntime(LoggerCore logger, ConfigManager configManager, Platform platform, Deque<Runnable> closers) {
    public void onClose(String name, Runnable hook) { manage(name, (AutoCloseable) hook::run); }
    public <T> ManagedResource<T> resource(String name, T value) { return new ManagedResource<>(manage(name, value)); }

    public synchronized <T> T manage(String name, T value) {
        if (value instanceof AutoCloseable closeable) {
            closers.push(() -> {
                try {
                    closeable.close();
                } catch (Exception error) {
                    logger.warn("Closing " + name + " failed: " + error);
                }
            });
        }
        return value;
    }

    public synchronized void close() {
        while (!closers.isEmpty()) {
            closers.pop().run();
        }
    }

    public record ManagedResource<T>(T require) { }
}

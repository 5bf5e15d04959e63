// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.ScheduledExecutorService;

public record ManagedScheduler(ScheduledExecutorService executor) implements AutoCloseable {
    public void close() { executor.shutdownNow(); }
}

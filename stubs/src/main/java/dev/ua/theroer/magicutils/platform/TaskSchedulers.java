// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.Executors;

public final class TaskSchedulers {
    public static ManagedScheduler newManagedScheduler(String name) {
        return new ManagedScheduler(Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}

// Paper API stand-in.
package org.bukkit.event;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.EventExecutor;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor, boolean ignoreCancelled) { }

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, ignoreCancelled));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    // Calls the handlers of the event's class and its superclasses.
    public void call(Event event) {
        for (Handler handler : handlers) {
            if (handler.type.isInstance(event) && !(handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled())) {
                try {
                    handler.executor.execute(handler.listener, event);
                } catch (Exception e) {
                    // A failing handler only prints its stack trace to standard output here, and
                    // the loop goes on. Bukkit logs the failure through the server logger.
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.listener == listener));
    }
}

/*
 * Measures playtime per player from join to quit using the monotonic nanoTime clock, and adds the
 * totals to metrics extras.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PlaytimeTracker {
    private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();
    private final AtomicLong endedSeconds = new AtomicLong();

    public void join(UUID playerId) {
        // Joining again replaces the earlier start time.
        sessions.put(playerId, System.nanoTime());
    }

    public long quit(UUID playerId) {
        Long start = sessions.remove(playerId);
        // Counts whole seconds, truncated: a 90.7 second session counts as 90. An unknown player
        // counts as 0.
        long seconds = start == null ? 0 : (System.nanoTime() - start) / 1_000_000_000;
        endedSeconds.addAndGet(seconds);
        return seconds;
    }

    public void appendExtras(Map<String, Object> extras) {
        long now = System.nanoTime();
        extras.put("playtime_active_sessions", sessions.size());
        // Adds the total of ended sessions to the elapsed time of sessions still active.
        extras.put("playtime_total_seconds", endedSeconds.get() + sessions.values().stream().mapToLong(start -> (now - start) / 1_000_000_000).sum());
    }
}

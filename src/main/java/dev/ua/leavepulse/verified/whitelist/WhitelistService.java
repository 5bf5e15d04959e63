/*
 * Keeps a whitelist received from the gateway and decides whether a joining player may enter.
 * fetch sends a "whitelist.fetch" request and feeds the reply to apply, which swaps in the
 * payload's "players" list and then runs the state-change listener. isAllowed scans whichever list
 * was last applied. close resets the listener to a no-op, so a reply that arrives afterwards still
 * replaces the list but notifies no one.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class WhitelistService implements AutoCloseable {
    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final Supplier<GatewayClient> gateway;
    /**
     * Only ever replaced as a whole in apply and never changed in place, so a reader on another
     * thread sees either the old list or the new one.
     */
    private volatile List<?> players = List.of();
    /**
     * Starts as a no-op so apply can run it before setStateChangeListener is ever called.
     */
    private volatile Runnable stateChangeListener = () -> { };

    public WhitelistService(LoggerCore logger, VerifiedConfig config, Supplier<GatewayClient> gateway) {
        this.logger = logger;
        this.config = config;
        this.gateway = gateway;
    }

    public void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener;
    }

    public void start() {
        if (isEnabled()) {
            fetch();
        }
    }

    public void restart() {
        start();
    }

    public CompletableFuture<Integer> fetch() {
        // The count comes from apply. whenComplete only logs and hands back a future with the same
        // result or failure, so callers still see a failed fetch.
        return gateway.get().sendRequest("whitelist.fetch", Map.of(), 10_000).thenApply(this::apply).whenComplete((count, error) -> {
            if (error != null) {
                logger.warn("Whitelist fetch failed: " + error.getMessage());
            } else {
                logger.info("Whitelist loaded: " + count + " entries");
            }
        });
    }

    public int apply(Map<String, Object> payload) {
        // A payload whose "players" value is missing or not a list empties the whitelist rather
        // than keeping the old one. While the whitelist is enabled, that admits no one.
        players = payload.get("players") instanceof List<?> list ? list : List.of();
        // Runs after the swap, so anything the listener checks through isAllowed sees the new
        // entries.
        stateChangeListener.run();
        return size();
    }

    public boolean isEnabled() {
        return config.getWhitelist().isEnabled();
    }

    public boolean isAllowed(UUID playerId, String playerName) {
        // A disabled whitelist admits everyone. Otherwise an entry counts if it is a map whose
        // "id" string equals the UUID text, or whose "name" string equals the player name, both
        // ignoring case. Entries that are not maps, or whose values are not strings, are skipped.
        // For example, {name: "bOB"} admits "Bob".
        return !isEnabled() || players.stream().anyMatch(player -> player instanceof Map<?, ?> entry
                && (entry.get("id") instanceof String id && id.equalsIgnoreCase(playerId.toString())
                || entry.get("name") instanceof String name && name.equalsIgnoreCase(playerName)));
    }

    public int size() {
        return players.size();
    }

    @Override
    public void close() {
        // A fetch still in flight then kicks no one.
        stateChangeListener = () -> { };
    }
}

/*
 * Holds the latest bridge settings pushed by the gateway, answers routing questions from them, and
 * runs two time-based filters. update replaces the whole settings map, so readers see either the
 * old or the new one. Every setting is read as trimmed text, and a flag is true only for the text
 * "true" in any case. A clock, injectable through the package-private constructor, drives both the
 * echo filter and the LoopGuard expiries.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Bridge settings from the gateway's bridge.config command, plus the loop and echo filters. */
public final class DiscordBridgeState {
    private final LongSupplier clock;
    private final LoopGuard loopGuard = new LoopGuard();
    private final Map<String, Long> recentChat = new ConcurrentHashMap<>();
    /**
     * Starts empty, so every flag reads false until the first update.
     */
    private volatile Map<String, Object> settings = Map.of();

    public DiscordBridgeState() {
        this(System::currentTimeMillis);
    }

    DiscordBridgeState(LongSupplier clock) {
        this.clock = clock;
    }

    public void update(Map<String, Object> payload) {
        // A shallow copy, so later changes to the caller's map do not show here.
        settings = new HashMap<>(payload);
    }

    public boolean isEnabled() {
        return flag("enabled");
    }

    public boolean isChatControlAdapter() {
        return "chatcontrol".equalsIgnoreCase(text(settings.get("adapter")));
    }

    public boolean isCarbonChatAdapter() {
        return "carbonchat".equalsIgnoreCase(text(settings.get("adapter")));
    }

    public boolean shouldUseNativeDiscordToMcDelivery() {
        return nativeAdapter("native_discord_to_mc");
    }

    public boolean shouldUseNativeMcToDiscordRelay() {
        return nativeAdapter("native_mc_to_discord");
    }

    public boolean shouldRelayVanillaChat() {
        // Vanilla chat is relayed only while the bridge is on and no native adapter relays towards
        // Discord.
        return isEnabled() && !shouldUseNativeMcToDiscordRelay();
    }

    public boolean shouldSpoofLinkedPlayers() {
        return isEnabled() && flag("spoof_linked_players");
    }

    // An empty channel list relays every channel.
    public boolean shouldRelayNativeChannel(String channel) {
        List<String> allowed = settings.get("relay_channels") instanceof Collection<?> names
                ? names.stream().map(DiscordBridgeState::text).filter(name -> !name.isEmpty()).toList() : List.of();
        // Names are trimmed and blanks dropped. With relay_channels [" Global ", ""], the channel
        // "global " passes and "staff" does not; a null channel passes only when the list is
        // empty.
        return allowed.isEmpty() || channel != null && allowed.stream().anyMatch(channel.trim()::equalsIgnoreCase);
    }

    public String discordToMcTargetChannel() {
        return text(settings.get("discord_to_mc_target_channel"));
    }

    public String discordToMcPlainFormat() {
        return text(settings.get("discord_to_mc_plain_format"));
    }

    public LoopGuard loopGuard() {
        return loopGuard;
    }

    // Suppresses the same player's same text for 3 seconds after the first.
    public boolean shouldSuppressMcToDiscordEcho(String playerId, String message) {
        long now = clock.getAsLong();
        // Example: a message first sent at t=0 is suppressed at t=2000; at t=3000 its entry is
        // pruned and it passes again. putIfAbsent keeps the first time, so repeats do not extend
        // the window.
        recentChat.values().removeIf(sentAt -> now - sentAt >= 3_000L);
        return recentChat.putIfAbsent(playerId + '\n' + text(message), now) != null;
    }

    // Any adapter but these two is vanilla, which has no native relay.
    private boolean nativeAdapter(String direction) {
        return isEnabled() && flag(direction) && (isChatControlAdapter() || isCarbonChatAdapter());
    }

    private boolean flag(String key) {
        // parseBoolean accepts "true" in any case; anything else is false.
        return Boolean.parseBoolean(text(settings.get(key)));
    }

    static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    // Short-lived marks of chat this plug-in injected, so it is not relayed back to Discord; a check consumes
    // the mark. A mark with no player matches every player.
    public final class LoopGuard {
        /**
         * Keys are player id, newline and trimmed text; values are expiry times in clock
         * milliseconds.
         */
        private final Map<String, Long> marks = new ConcurrentHashMap<>();

        public void markInjected(UUID playerId, String text) {
            // A mark lasts 5000 ms; a null player id becomes the text "null" in the key, which is
            // what the wildcard lookup matches.
            marks.put(playerId + "\n" + text.trim(), clock.getAsLong() + 5_000L);
        }

        public void markInjectedMessage(String text) {
            markInjected(null, text);
        }

        public boolean shouldSuppress(UUID playerId, String text) {
            long now = clock.getAsLong();
            marks.values().removeIf(expiresAt -> expiresAt <= now);
            // Expired marks go first; the player's own mark is tried before the wildcard, and only
            // one mark is consumed per call.
            return marks.remove(playerId + "\n" + text.trim()) != null || marks.remove("null\n" + text.trim()) != null;
        }
    }
}

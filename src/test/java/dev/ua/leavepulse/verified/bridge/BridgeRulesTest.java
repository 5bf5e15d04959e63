/*
 * Unit tests for DiscordBridgeState and DiscordBridgeChatMessage. The state reads its clock from
 * the now field, so time-window rules are checked by assigning now instead of sleeping.
 */
package dev.ua.leavepulse.verified.bridge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class BridgeRulesTest {
    long now;
    /**
     * The supplier reads now on every call, so assigning now moves the state's clock.
     */
    final DiscordBridgeState state = new DiscordBridgeState(() -> now);

    boolean echo(String player) {
        return state.shouldSuppressMcToDiscordEcho(player, "hi");
    }

    @Test
    void loopGuardAndEchoWindow() {
        var guard = state.loopGuard();
        UUID alice = new UUID(0, 1);
        guard.markInjected(alice, "hi");
        guard.markInjectedMessage("bot");
        guard.markInjected(alice, "late");
        // A null player matches no mark, and echo("a") is still false at this point.
        assertFalse(guard.shouldSuppress(null, "hi") || echo("a"));
        // "bot" was marked without a player and still suppresses for alice.
        assertTrue(guard.shouldSuppress(alice, "hi") && guard.shouldSuppress(alice, "bot") && echo("a"));
        // The same check that passed on the line above now fails, so a mark suppresses only once.
        assertFalse(guard.shouldSuppress(alice, "hi"));
        now = 9000;
        // The "late" mark was made at time 0 and no longer suppresses at 9000, and the echo check
        // is false again.
        assertFalse(guard.shouldSuppress(alice, "late") || echo("a"));
    }

    @Test
    void channelFilterAndAdapterChoice() {
        state.update(Map.of("enabled", true, "adapter", "ChatControl", "native_discord_to_mc", true, "relay_channels", List.of("Global")));
        // Channel names match ignoring case: "Global" is configured, so "GLOBAL" relays, while "x"
        // does not.
        assertTrue(state.shouldRelayNativeChannel("GLOBAL") && !state.shouldRelayNativeChannel("x"));
        assertTrue(state.shouldUseNativeDiscordToMcDelivery() && state.shouldRelayVanillaChat());
        state.update(Map.of("enabled", true, "adapter", "x", "native_mc_to_discord", true));
        // An unknown adapter name such as "x" is not treated as ChatControl, and native
        // MC-to-Discord relay stays off even though its flag is true.
        assertFalse(state.isChatControlAdapter() || state.shouldUseNativeMcToDiscordRelay());
    }

    @Test
    void templateRendering() {
        var chat = DiscordBridgeChatMessage.fromPayload(Map.of("author", "Dan", "content", "{nick}", "linked_minecraft_nicks", List.of(" ", "Al")));
        // The blank nick " " is skipped, so {nick} becomes "Al". The content "{nick}" is not
        // expanded again and appears as it is.
        assertEquals("Dan/Al: {nick}", chat.renderTemplate("{author}/{nick}: {message}"));
        // With no linked nicks, {nick} falls back to the author.
        assertEquals("Dan", DiscordBridgeChatMessage.fromPayload(Map.of("author", "Dan")).renderTemplate("{nick}"));
    }
}

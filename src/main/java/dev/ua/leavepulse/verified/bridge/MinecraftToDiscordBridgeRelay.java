/*
 * Subscribes to the platform's chat and forwards each eligible message to the gateway as a
 * bridge.chat one-way request tagged vanilla. start must run before close, since close releases
 * the subscription that start stored.
 */
package dev.ua.leavepulse.verified.bridge;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.gateway.GatewayClient;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/** Relays vanilla chat to Discord (bridge.chat) while no native adapter does. */
@RequiredArgsConstructor
public final class MinecraftToDiscordBridgeRelay implements AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final DiscordBridgeState state;
    private AutoCloseable subscription;

    public void start() {
        subscription = platform.onChat(this::relay);
    }

    private void relay(Audience sender, String message) {
        UUID playerId = sender.id();
        String text = message.trim();
        GatewayClient client = service.getGatewayClient();
        // Chat this plug-in injected and quick repeats are not sent back.
        if (playerId != null && !text.isEmpty() && client != null && state.shouldRelayVanillaChat()
                && !state.loopGuard().shouldSuppress(playerId, text) && !state.shouldSuppressMcToDiscordEcho(playerId.toString(), text)) {
            // Map.of rejects nulls, so a sender with a null name throws here; sends time out after
            // 2000 ms.
            client.sendOneWayRequest("bridge.chat", Map.of("player_id", playerId.toString(), "player_name", sender.name(), "message", text,
                    "adapter", "vanilla"), 2000L);
        }
    }

    @Override
    public void close() throws Exception {
        subscription.close();
    }
}

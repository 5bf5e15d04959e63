/*
 * Bridges in-game chat from the ChatControl or CarbonChat plugins to a Discord gateway, and
 * delivers Discord messages back into those plugins. Both plugins are reached only through
 * reflection on their own class loaders. start() subscribes to each plugin's chat event when that
 * plugin is present and enabled. The handlers filter each event by bridge state, channel, loop
 * guard and echo rules, then send a one-way "bridge.chat" request through the service's gateway
 * client. In the other direction, deliverDiscordMessage renders the message and injects it into
 * the configured target channel of whichever adapter the bridge state selects, marking the text in
 * the loop guard first; close() drops both subscriptions.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitNativeChatBridge implements AutoCloseable {
    /**
     * A single shared serializer that flattens Adventure components to plain text, both for
     * relaying CarbonChat messages and for the fallback rendering of Discord messages.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final JavaPlugin plugin;
    private final LeavePulseService service;
    private final DiscordBridgeState bridgeState;
    private final LoggerCore logger;

    /**
     * This is the registration owner for the ChatControl event, kept so close() can unregister it.
     * It stays null when ChatControl was absent, disabled or failed to hook.
     */
    private Listener chatControlListener;
    /**
     * Holds whatever CarbonChat's subscribe call returned. close() disposes it reflectively, and
     * it stays null when CarbonChat was not hooked.
     */
    private Object carbonSubscription;

    public BukkitNativeChatBridge(
            JavaPlugin plugin,
            LeavePulseService service,
            DiscordBridgeState bridgeState,
            LoggerCore logger) {
        this.plugin = plugin;
        this.service = service;
        this.bridgeState = bridgeState;
        this.logger = logger;
    }

    /**
     * Neither hook throws. Each one returns quietly when its plugin is missing or disabled, and
     * logs a warning when reflection fails.
     */
    public void start() {
        hookChatControl();
        hookCarbonChat();
    }

    @Override
    public void close() {
        if (chatControlListener != null) {
            HandlerList.unregisterAll(chatControlListener);
            chatControlListener = null;
        }
        if (carbonSubscription != null) {
            try {
                // dispose is looked up on the runtime class of the subscription. A reflective
                // failure is ignored, and the finally block still clears the field, so a second
                // close() does nothing here.
                carbonSubscription.getClass().getMethod("dispose").invoke(carbonSubscription);
            } catch (ReflectiveOperationException ignored) {
            } finally {
                carbonSubscription = null;
            }
        }
    }

    /**
     * The native path must be switched on before anything else is checked. When both adapter flags
     * are set, ChatControl wins because it is tested first; when neither is set, the result is
     * "unsupported" rather than an error.
     */
    public GatewayCommandResult deliverDiscordMessage(DiscordBridgeChatMessage chat) {
        if (chat == null || bridgeState == null || !bridgeState.shouldUseNativeDiscordToMcDelivery()) {
            return GatewayCommandResult.unsupported("native bridge inactive");
        }
        if (bridgeState.isChatControlAdapter()) {
            return deliverToChatControl(chat);
        }
        if (bridgeState.isCarbonChatAdapter()) {
            return deliverToCarbonChat(chat);
        }
        return GatewayCommandResult.unsupported("unsupported native adapter");
    }

    private void hookChatControl() {
        Plugin dependency = Bukkit.getPluginManager().getPlugin("ChatControl");
        if (dependency == null || !dependency.isEnabled()) {
            return;
        }
        try {
            // The event class is loaded through ChatControl's own class loader with initialize set
            // to false, so merely hooking does not run its static setup.
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(
                    "org.mineacademy.chatcontrol.api.ChannelPostChatEvent",
                    false,
                    dependency.getClass().getClassLoader()
            );
            // This empty listener carries no handlers of its own. It exists only as the owner
            // object that registerEvent and HandlerList.unregisterAll key on.
            Listener listener = new Listener() {
            };
            // The executor ignores the listener argument and hands the raw event to the reflective
            // handler.
            EventExecutor executor = (ignored, event) -> handleChatControlPostChat(event);
            // The handler uses MONITOR priority with ignoreCancelled set to true, so it sees only
            // events that are still uncancelled after every other handler has run.
            Bukkit.getPluginManager().registerEvent(eventClass, listener, EventPriority.MONITOR, executor, plugin, true);
            this.chatControlListener = listener;
            logInfo("Bridge: ChatControl native integration ready.");
        } catch (ReflectiveOperationException error) {
            logWarn("Bridge: failed to hook ChatControl native integration: " + error.getMessage());
        }
    }

    private void hookCarbonChat() {
        Plugin dependency = Bukkit.getPluginManager().getPlugin("CarbonChat");
        if (dependency == null || !dependency.isEnabled()) {
            return;
        }
        try {
            ClassLoader loader = dependency.getClass().getClassLoader();
            Class<?> providerClass = Class.forName("net.draycia.carbon.api.CarbonChatProvider", false, loader);
            // carbonChat() is a static provider method. A null result means the API is not ready,
            // in which case nothing is subscribed and nothing is logged.
            Object carbonChat = providerClass.getMethod("carbonChat").invoke(null);
            if (carbonChat == null) {
                return;
            }
            Object eventHandler = carbonChat.getClass().getMethod("eventHandler").invoke(carbonChat);
            Class<?> eventClass = Class.forName("net.draycia.carbon.api.event.events.CarbonChatEvent", false, loader);
            Class<?> subscriberClass = Class.forName("net.draycia.carbon.api.event.CarbonEventSubscriber", false, loader);
            // The dynamic proxy implements CarbonChat's subscriber interface. Only a one-argument
            // call named "on" is forwarded to the handler; any other method called on the proxy
            // returns null.
            Object subscriber = Proxy.newProxyInstance(
                    subscriberClass.getClassLoader(),
                    new Class[]{subscriberClass},
                    (proxy, method, args) -> {
                        if (!"on".equals(method.getName()) || args == null || args.length != 1) {
                            return null;
                        }
                        handleCarbonChatEvent(args[0]);
                        return null;
                    }
            );
            // Calls subscribe(Class, subscriber) on the event handler and keeps its return value
            // so close() can dispose it.
            this.carbonSubscription = eventHandler.getClass()
                    .getMethod("subscribe", Class.class, subscriberClass)
                    .invoke(eventHandler, eventClass, subscriber);
            logInfo("Bridge: CarbonChat native integration ready.");
        } catch (ReflectiveOperationException error) {
            logWarn("Bridge: failed to hook CarbonChat native integration: " + error.getMessage());
        }
    }

    /**
     * Runs the checks in a fixed order: gateway and state present, relay mode on, ChatControl is
     * the active adapter, sender is an online player, channel is allowed, message is non-blank,
     * loop guard, then echo check. Any reflective failure drops the message silently.
     */
    private void handleChatControlPostChat(Object event) {
        if (event == null || service == null || service.getGatewayClient() == null || bridgeState == null) {
            return;
        }
        if (!bridgeState.shouldUseNativeMcToDiscordRelay() || !bridgeState.isChatControlAdapter()) {
            return;
        }
        try {
            Object sender = event.getClass().getMethod("getSender").invoke(event);
            if (!(sender instanceof Player player) || !player.isOnline()) {
                return;
            }
            Object channel = event.getClass().getMethod("getChannel").invoke(event);
            // When the event has no channel, the channel name becomes "". Whether an empty name
            // may relay is decided by shouldRelayNativeChannel.
            String channelName = stringValue(channel == null ? null : channel.getClass().getMethod("getName").invoke(channel));
            if (!bridgeState.shouldRelayNativeChannel(channelName)) {
                return;
            }
            String message = stringValue(event.getClass().getMethod("getMessage").invoke(event));
            if (message.isBlank()) {
                return;
            }
            // The loop guard runs before the echo check so that text this bridge injected (see
            // markInjectedMessage in the delivery methods) is caught and never sent back to
            // Discord.
            if (bridgeState.loopGuard().shouldSuppress(player.getUniqueId(), message)) {
                return;
            }
            if (bridgeState.shouldSuppressMcToDiscordEcho(player.getUniqueId().toString(), message)) {
                return;
            }
            publishBridgeChat(player.getUniqueId(), player.getName(), message, channelName, "chatcontrol");
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void handleCarbonChatEvent(Object event) {
        if (event == null || service == null || service.getGatewayClient() == null || bridgeState == null) {
            return;
        }
        if (!bridgeState.shouldUseNativeMcToDiscordRelay() || !bridgeState.isCarbonChatAdapter()) {
            return;
        }
        try {
            Object sender = event.getClass().getMethod("sender").invoke(event);
            // A console sender is recognised by the suffix of its class name, because the class
            // itself is never loaded here.
            if (sender == null || sender.getClass().getName().endsWith("ConsoleCarbonPlayer")) {
                return;
            }
            // If uuid() returns anything that is not a UUID, playerId becomes null and the event
            // is dropped below.
            UUID playerId = sender.getClass().getMethod("uuid").invoke(sender) instanceof UUID uuid ? uuid : null;
            String playerName = stringValue(sender.getClass().getMethod("username").invoke(sender));
            if (playerId == null || playerName.isBlank()) {
                return;
            }
            Object channel = event.getClass().getMethod("chatChannel").invoke(event);
            if (!matchesCarbonRelayChannel(channel)) {
                return;
            }
            Object messageValue = event.getClass().getMethod("message").invoke(event);
            if (!(messageValue instanceof Component component)) {
                return;
            }
            // Formatting is discarded; only the trimmed plain text of the component is relayed.
            String message = PLAIN.serialize(component).trim();
            if (message.isBlank()) {
                return;
            }
            if (bridgeState.loopGuard().shouldSuppress(playerId, message)) {
                return;
            }
            if (bridgeState.shouldSuppressMcToDiscordEcho(playerId.toString(), message)) {
                return;
            }
            // The channel is reported through describeCarbonChannel, which prefers the namespaced
            // key, for example "ns:global" rather than "global".
            publishBridgeChat(playerId, playerName, message, describeCarbonChannel(channel), "carbonchat");
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Checks run in a fixed order: target channel configured, rendered text non-blank, plugin
     * enabled. Empty text counts as success with the status "ignored_empty", not as an error.
     */
    private GatewayCommandResult deliverToChatControl(DiscordBridgeChatMessage chat) {
        String targetChannel = bridgeState.discordToMcTargetChannel();
        if (targetChannel == null || targetChannel.isBlank()) {
            return GatewayCommandResult.error("discord_to_mc_target_channel is not configured");
        }
        String renderedMessage = renderNativeDiscordMessage(chat);
        if (renderedMessage.isBlank()) {
            return GatewayCommandResult.ok(Map.of("status", "ignored_empty"));
        }

        Plugin dependency = Bukkit.getPluginManager().getPlugin("ChatControl");
        if (dependency == null || !dependency.isEnabled()) {
            return GatewayCommandResult.error("ChatControl is not available");
        }
        try {
            Class<?> channelClass = Class.forName(
                    "org.mineacademy.chatcontrol.model.Channel",
                    false,
                    dependency.getClass().getClassLoader()
            );
            Object channel = channelClass.getMethod("findChannel", String.class).invoke(null, targetChannel);
            if (channel == null) {
                return GatewayCommandResult.error("ChatControl target channel not found");
            }
            try {
                // The text is marked before sending, so that if the send raises a chat event
                // synchronously, the relay handler's loop guard already knows it.
                bridgeState.loopGuard().markInjectedMessage(renderedMessage);
                // Only an InvocationTargetException, meaning sendMessage itself threw, leads to
                // the command fallback. A missing class or method falls through to the outer catch
                // instead.
                channelClass.getMethod("sendMessage", CommandSender.class, String.class)
                        .invoke(channel, Bukkit.getConsoleSender(), renderedMessage);
                return GatewayCommandResult.ok(Map.of(
                        "status", "sent_chatcontrol",
                        "channel", targetChannel
                ));
            } catch (InvocationTargetException apiError) {
                // Fall back to the channel command when the API call fails.
                bridgeState.loopGuard().markInjectedMessage(renderedMessage);
                // The fallback runs as the console. Control characters are collapsed so the
                // command stays on one line; for example, a message "hi\nthere" for channel
                // "global" becomes "ch send global hi there". The text is marked again because
                // this is a second injection attempt.
                boolean dispatched = Bukkit.dispatchCommand(
                        Bukkit.getConsoleSender(),
                        "ch send " + commandArgument(targetChannel) + " " + commandArgument(renderedMessage)
                );
                if (dispatched) {
                    return GatewayCommandResult.ok(Map.of(
                            "status", "sent_chatcontrol_command",
                            "channel", targetChannel
                    ));
                }
                // When the command is not dispatched either, the error reports the API exception's
                // cause, or the wrapper itself if it has no cause.
                Throwable cause = apiError.getCause() != null ? apiError.getCause() : apiError;
                return GatewayCommandResult.error("ChatControl delivery failed: " + cause.getMessage());
            }
        } catch (ReflectiveOperationException error) {
            return GatewayCommandResult.error("ChatControl integration unavailable: " + error.getMessage());
        }
    }

    /**
     * Unlike the ChatControl path, this checks that the plugin is available before rendering, so
     * an empty message to a missing plugin returns an error rather than "ignored_empty".
     */
    private GatewayCommandResult deliverToCarbonChat(DiscordBridgeChatMessage chat) {
        String targetChannel = bridgeState.discordToMcTargetChannel();
        if (targetChannel == null || targetChannel.isBlank()) {
            return GatewayCommandResult.error("discord_to_mc_target_channel is not configured");
        }
        Plugin dependency = Bukkit.getPluginManager().getPlugin("CarbonChat");
        if (dependency == null || !dependency.isEnabled()) {
            return GatewayCommandResult.error("CarbonChat is not available");
        }
        String renderedMessage = renderNativeDiscordMessage(chat);
        if (renderedMessage.isBlank()) {
            return GatewayCommandResult.ok(Map.of("status", "ignored_empty"));
        }
        try {
            Object carbonChat = Class.forName("net.draycia.carbon.api.CarbonChatProvider", false, dependency.getClass().getClassLoader())
                    .getMethod("carbonChat")
                    .invoke(null);
            if (carbonChat == null) {
                return GatewayCommandResult.error("CarbonChat provider is not ready");
            }
            Object channel = resolveCarbonChannel(carbonChat, targetChannel);
            if (channel == null) {
                return GatewayCommandResult.error("CarbonChat target channel not found");
            }
            Class<?> chatChannelClass = Class.forName(
                    "net.draycia.carbon.api.channels.ChatChannel",
                    false,
                    dependency.getClass().getClassLoader()
            );
            Class<?> channelUtilsClass = Class.forName(
                    "net.draycia.carbon.common.util.ChannelUtils",
                    false,
                    dependency.getClass().getClassLoader()
            );
            // The rendered text is parsed into a Component before marking and broadcasting. The
            // loop guard is given the raw rendered string, not the parsed form.
            Component component = MessageParser.parseSmart(renderedMessage);
            bridgeState.loopGuard().markInjectedMessage(renderedMessage);
            // broadcastMessageToChannel is a static method on CarbonChat's common utility class,
            // invoked with the channel resolved above.
            channelUtilsClass.getMethod("broadcastMessageToChannel", Component.class, chatChannelClass)
                    .invoke(null, component, channel);
            return GatewayCommandResult.ok(Map.of(
                    "status", "sent_carbonchat",
                    "channel", targetChannel
            ));
        } catch (ReflectiveOperationException error) {
            return GatewayCommandResult.error("CarbonChat delivery failed: " + error.getMessage());
        }
    }

    /**
     * An exact key lookup is tried first. If it finds nothing, every registered key is scanned and
     * compared against name candidates. Reflective failures propagate to the caller.
     */
    private Object resolveCarbonChannel(Object carbonChat, String targetChannel) throws ReflectiveOperationException {
        Object channelRegistry = carbonChat.getClass().getMethod("channelRegistry").invoke(carbonChat);
        try {
            // Key.key with no namespace uses "minecraft". So a target of "global" looks up
            // "minecraft:global" and may miss, and then the scan matches it by key value. Text
            // that is invalid as a key throws InvalidKeyException and goes straight to the
            // scan.
            Key exactKey = Key.key(targetChannel);
            Object channel = channelRegistry.getClass()
                    .getMethod("channel", Key.class)
                    .invoke(channelRegistry, exactKey);
            if (channel != null) {
                return channel;
            }
        } catch (IllegalArgumentException | InvalidKeyException ignored) {
        }

        // The scan loads each registered key's channel through channelOrThrow and returns the
        // first one whose candidates contain the normalized target. For example, a target of
        // "Global" matches a channel keyed "ns:global" through its value "global".
        Object keysValue = channelRegistry.getClass().getMethod("keys").invoke(channelRegistry);
        if (!(keysValue instanceof Iterable<?> keys)) {
            return null;
        }
        Method channelOrThrow = channelRegistry.getClass().getMethod("channelOrThrow", Key.class);
        for (Object rawKey : keys) {
            if (!(rawKey instanceof Key key)) {
                continue;
            }
            Object channel = channelOrThrow.invoke(channelRegistry, key);
            if (matchesCarbonChannel(channel, targetChannel, key)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * A channel relays when either its description or any of its candidate names passes the bridge
     * state's relay rule.
     */
    private boolean matchesCarbonRelayChannel(Object channel) throws ReflectiveOperationException {
        if (channel == null || bridgeState == null) {
            return false;
        }
        if (bridgeState.shouldRelayNativeChannel(describeCarbonChannel(channel))) {
            return true;
        }
        for (String candidate : carbonChannelCandidates(channel, null)) {
            if (bridgeState.shouldRelayNativeChannel(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target is trimmed and lowercased so it compares equal to the candidates, which are
     * lowercased already. A null channel or blank target never matches.
     */
    private boolean matchesCarbonChannel(Object channel, String targetChannel, Key key) throws ReflectiveOperationException {
        if (channel == null || targetChannel == null || targetChannel.isBlank()) {
            return false;
        }
        String normalizedTarget = targetChannel.trim().toLowerCase(Locale.ROOT);
        for (String candidate : carbonChannelCandidates(channel, key)) {
            if (normalizedTarget.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidates come in this order: full key, key value, command name, then aliases. All are
     * lowercased, with blanks and duplicates removed and the first occurrence kept. For example,
     * key "ns:global", command "g" and aliases ["g","gl"] give ["ns:global","global","g","gl"].
     * When a key is passed in, the channel's own key() is not read.
     */
    private List<String> carbonChannelCandidates(Object channel, Key key) throws ReflectiveOperationException {
        List<String> candidates = new ArrayList<>();
        if (key != null) {
            candidates.add(key.asString().toLowerCase(Locale.ROOT));
            candidates.add(key.value().toLowerCase(Locale.ROOT));
        } else {
            Object keyValue = channel.getClass().getMethod("key").invoke(channel);
            if (keyValue instanceof Key channelKey) {
                candidates.add(channelKey.asString().toLowerCase(Locale.ROOT));
                candidates.add(channelKey.value().toLowerCase(Locale.ROOT));
            }
        }
        String commandName = stringValue(channel.getClass().getMethod("commandName").invoke(channel)).toLowerCase(Locale.ROOT);
        if (!commandName.isBlank()) {
            candidates.add(commandName);
        }
        Object aliasesValue = channel.getClass().getMethod("commandAliases").invoke(channel);
        if (aliasesValue instanceof Collection<?> aliases) {
            for (Object alias : aliases) {
                String normalized = stringValue(alias).toLowerCase(Locale.ROOT);
                if (!normalized.isBlank()) {
                    candidates.add(normalized);
                }
            }
        }
        // Duplicates are removed with a list rather than a set so that the order of first
        // occurrence is kept, which describeCarbonChannel relies on.
        List<String> unique = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank() || unique.contains(candidate)) {
                continue;
            }
            unique.add(candidate);
        }
        return unique;
    }

    /**
     * Returns the first candidate containing ':' (a namespaced key), otherwise the first
     * candidate, otherwise "". In the example above it returns "ns:global".
     */
    private String describeCarbonChannel(Object channel) throws ReflectiveOperationException {
        if (channel == null) {
            return "";
        }
        for (String candidate : carbonChannelCandidates(channel, null)) {
            if (candidate.contains(":")) {
                return candidate;
            }
        }
        List<String> candidates = carbonChannelCandidates(channel, null);
        return candidates.isEmpty() ? "" : candidates.get(0);
    }

    /**
     * The event is dropped silently when the player id, name or message is missing, or when there
     * is no gateway client. Channel and adapter are added only when they are non-blank, and
     * LinkedHashMap keeps the insertion order of the fields.
     */
    private void publishBridgeChat(
            UUID playerId,
            String playerName,
            String message,
            String channelName,
            String adapter) {
        if (playerId == null || playerName == null || playerName.isBlank() || message == null || message.isBlank()) {
            return;
        }
        if (service == null || service.getGatewayClient() == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("player_id", playerId.toString());
        payload.put("player_name", playerName);
        payload.put("message", message);
        if (channelName != null && !channelName.isBlank()) {
            payload.put("channel", channelName);
        }
        if (adapter != null && !adapter.isBlank()) {
            payload.put("adapter", adapter);
        }
        // The request is sent one-way with 2000L as its limit argument. Any exceptional completion
        // is mapped to null, so delivery failures are neither thrown nor logged.
        service.getGatewayClient().sendOneWayRequest("bridge.chat", payload, 2000L).exceptionally(ignored -> null);
    }

    /**
     * The bridge state's plain template is tried first; the format is null when there is no state.
     * If the template renders blank, the message's own component is flattened to plain text
     * instead, and a null chat gives "".
     */
    private String renderNativeDiscordMessage(DiscordBridgeChatMessage chat) {
        if (chat == null) {
            return "";
        }
        String rendered = chat.renderTemplate(bridgeState != null ? bridgeState.discordToMcPlainFormat() : null).trim();
        if (!rendered.isBlank()) {
            return rendered;
        }
        return PLAIN.serialize(chat.toComponent()).trim();
    }

    private void logInfo(String message) {
        if (logger == null || message == null || message.isBlank()) {
            return;
        }
        logger.info(message);
    }

    private void logWarn(String message) {
        if (logger == null || message == null || message.isBlank()) {
            return;
        }
        logger.warn(message);
    }

    /**
     * Returns "" for null, otherwise the trimmed toString of the value, so callers can call
     * isBlank and toLowerCase without null checks.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Each run of control characters becomes a single space, which keeps the dispatched console
     * command on one line.
     */
    private static String commandArgument(String value) {
        return value == null ? "" : value.replaceAll("\\p{Cntrl}+", " ").trim();
    }
}

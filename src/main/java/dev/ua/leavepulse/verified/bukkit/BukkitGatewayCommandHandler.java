package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayCommandUtils;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

/**
 * Extended gateway command handler with Bukkit-specific commands.
 *
 * Extends the shared {@link AbstractGatewayCommandHandler} with server appearance
 * commands (MOTD, avatar) and maintenance mode support.
 */
public final class BukkitGatewayCommandHandler extends AbstractGatewayCommandHandler {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final JavaPlugin plugin;
    @Getter
    private final AtomicReference<CachedServerIcon> iconRef;
    private final Path iconPath;
    private final MagicHttpClient httpClient;
    private volatile BukkitNativeChatBridge nativeChatBridge;

    /**
     * Creates BukkitGatewayCommandHandler.
     *
     * @param plugin plugin value
     * @param platform platform value
     * @param logger logger value
     * @param bridgeState bridgeState value
     * @param iconRef iconRef value
     * @param httpClient httpClient value
     * @param maintenanceController maintenanceController value
     */
    public BukkitGatewayCommandHandler(JavaPlugin plugin,
                                      Platform platform,
                                      LoggerCore logger,
                                      DiscordBridgeState bridgeState,
                                      AtomicReference<CachedServerIcon> iconRef,
                                      MagicHttpClient httpClient,
                                      BukkitMaintenanceController maintenanceController) {
        super(platform, logger, bridgeState);
        this.plugin = plugin;
        this.iconRef = iconRef != null ? iconRef : new AtomicReference<>();
        this.iconPath = Paths.get("server-icon.png");
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        // Pass maintenanceController to base handler
        setMaintenanceController(maintenanceController);
    }

    /**
     * Assigns native chat bridge.
     *
     * @param nativeChatBridge nativeChatBridge value
     */
    public void setNativeChatBridge(BukkitNativeChatBridge nativeChatBridge) {
        this.nativeChatBridge = nativeChatBridge;
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload) {
        String motd = payload != null && payload.get("motd") instanceof String value ? value : "";
        if (motd.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("motd is empty"));
        }
        return runOnMain(() -> {
            Server server = plugin != null ? plugin.getServer() : null;
            if (server == null) {
                return GatewayCommandResult.error("server not available");
            }
            server.motd(MessageParser.parseSmart(motd));
            return GatewayCommandResult.ok(Map.of("motd", motd));
        });
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload) {
        String url = payload != null && payload.get("url") instanceof String value ? value : "";
        if (url.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("url is empty"));
        }
        return GatewayCommandUtils.downloadToFile(httpClient, url, iconPath)
                .thenCompose(path -> runOnMain(() -> {
                    Server server = plugin != null ? plugin.getServer() : null;
                    if (server == null) {
                        return GatewayCommandResult.error("server not available");
                    }
                    try {
                        iconRef.set(server.loadServerIcon(path.toFile()));
                        logInfo("Server icon updated (" + path + ")");
                        return GatewayCommandResult.ok(Map.of("icon_path", path.toString()));
                    } catch (Exception e) {
                        logWarn("Failed to load server icon: " + e.getMessage());
                        return GatewayCommandResult.error("icon load failed");
                    }
                }))
                .exceptionally(error -> GatewayCommandResult.error(error.getMessage()));
    }

    @Override
    protected GatewayCommandResult beforeBridgeDiscordMessage(DiscordBridgeChatMessage chat) {
        if (bridgeState == null || !bridgeState.shouldUseNativeDiscordToMcDelivery()) {
            return null;
        }
        BukkitNativeChatBridge nativeBridge = nativeChatBridge;
        if (nativeBridge == null) {
            return GatewayCommandResult.error("native bridge unavailable");
        }
        return nativeBridge.deliverDiscordMessage(chat);
    }

    @Override
    protected GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent) {
        if (spoofContent == null || spoofContent.isBlank() || spoofContent.startsWith("/")) {
            return null;
        }
        if (bridgeState == null || bridgeState.loopGuard() == null) {
            return null;
        }

        Player player = findLinkedOnlinePlayer(chat);
        if (player != null) {
            bridgeState.loopGuard().markInjected(player.getUniqueId(), spoofContent);
            try {
                player.chat(spoofContent);
                return GatewayCommandResult.ok(Map.of("status", "spoofed"));
            } catch (Exception ignored) {
                // Fall through to vanilla emulation for offline-only behavior.
            }
        }

        if (replayOfflineChatThroughVanillaEvent(chat, spoofContent)) {
            return GatewayCommandResult.ok(Map.of("status", "sent_vanilla_offline"));
        }
        return null;
    }

    private Player findLinkedOnlinePlayer(DiscordBridgeChatMessage chat) {
        if (chat == null) {
            return null;
        }
        for (String nick : chat.linkedMinecraftNicks()) {
            if (nick == null || nick.isBlank()) {
                continue;
            }
            Player exact = Bukkit.getPlayerExact(nick);
            if (exact != null && exact.isOnline()) {
                return exact;
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online != null && online.getName() != null && online.getName().equalsIgnoreCase(nick)) {
                    return online;
                }
            }
        }
        return null;
    }

    private boolean replayOfflineChatThroughVanillaEvent(DiscordBridgeChatMessage chat, String spoofContent) {
        if (chat == null) {
            return false;
        }
        String content = spoofContent != null ? spoofContent.trim() : "";
        if (content.isBlank()) {
            return false;
        }
        String nick = chat.preferredMinecraftName();
        if (nick == null || nick.isBlank()) {
            return false;
        }
        Set<Audience> viewers = new LinkedHashSet<>(Bukkit.getOnlinePlayers());
        if (viewers.isEmpty()) {
            return false;
        }
        UUID virtualUuid = UUID.nameUUIDFromBytes(("leavepulse-discord:" + nick).getBytes(StandardCharsets.UTF_8));
        Player virtualPlayer = createVirtualPlayer(nick, virtualUuid);
        if (virtualPlayer == null) {
            return false;
        }
        bridgeState.loopGuard().markInjected(virtualUuid, content);
        try {
            Component message = Component.text(content);
            AsyncChatEvent event = new AsyncChatEvent(
                    false,
                    virtualPlayer,
                    viewers,
                    ChatRenderer.defaultRenderer(),
                    message,
                    message,
                    SignedMessage.system(content, message)
            );
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return true;
            }

            Component displayName = resolveDisplayName(event.getPlayer(), nick);
            for (Audience viewer : event.viewers()) {
                if (viewer instanceof Player recipient && !recipient.isOnline()) {
                    continue;
                }
                Component rendered;
                try {
                    rendered = event.renderer().render(event.getPlayer(), displayName, event.message(), viewer);
                } catch (Exception ignored) {
                    rendered = Component.text("<" + nick + "> " + PLAIN.serialize(event.message()));
                }
                if (rendered == null) {
                    continue;
                }
                viewer.sendMessage(rendered);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private Component resolveDisplayName(Player player, String fallbackName) {
        if (player != null) {
            try {
                Component displayName = player.displayName();
                if (displayName != null) {
                    return displayName;
                }
            } catch (Exception ignored) {
                // Use plain-text fallbacks below.
            }
            String playerName = player.getName();
            if (playerName != null && !playerName.isBlank()) {
                return Component.text(playerName);
            }
        }
        return Component.text(fallbackName != null ? fallbackName : "");
    }

    private Player createVirtualPlayer(String name, UUID uuid) {
        if (name == null || name.isBlank() || uuid == null) {
            return null;
        }
        InvocationHandler handler = (proxy, method, args) -> {
            String methodName = method.getName();
            if ("displayName".equals(methodName) || "playerListName".equals(methodName)) {
                return Component.text(name);
            }
            if ("getName".equals(methodName)
                    || "getDisplayName".equals(methodName)
                    || "getPlayerListName".equals(methodName)) {
                return name;
            }
            if ("getUniqueId".equals(methodName)) {
                return uuid;
            }
            if ("isOnline".equals(methodName)) {
                return false;
            }
            if ("getServer".equals(methodName)) {
                return Bukkit.getServer();
            }
            if ("hasPermission".equals(methodName)) {
                return false;
            }
            if ("equals".equals(methodName)) {
                return proxy == (args != null && args.length > 0 ? args[0] : null);
            }
            if ("hashCode".equals(methodName)) {
                return uuid.hashCode();
            }
            if ("toString".equals(methodName)) {
                return "LeavePulseVirtualPlayer(" + name + ")";
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == boolean.class) {
                return false;
            }
            if (returnType == byte.class) {
                return (byte) 0;
            }
            if (returnType == short.class) {
                return (short) 0;
            }
            if (returnType == int.class) {
                return 0;
            }
            if (returnType == long.class) {
                return 0L;
            }
            if (returnType == float.class) {
                return 0f;
            }
            if (returnType == double.class) {
                return 0d;
            }
            if (returnType == char.class) {
                return '\u0000';
            }
            return null;
        };
        return (Player) Proxy.newProxyInstance(
                Player.class.getClassLoader(),
                new Class[]{Player.class},
                handler
        );
    }
}

// Stand-in for magicutils.
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.Logger;
import dev.ua.theroer.magicutils.commands.*;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.lang.LanguageManager;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.*;
import dev.ua.theroer.magicutils.platform.bukkit.*;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.*;
import java.util.function.*;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitBootstrap {
    public static Builder forPlugin(JavaPlugin plugin) { return new Builder(plugin); }

    public record RuntimeResult(MagicRuntime runtime, ConfigManager configManager, Logger logger,
                                DiagnosticsService diagnosticsService, Platform platform, CommandRegistry commandRegistry) { }

    public static final class Builder {
        private final JavaPlugin plugin;
        private final DiagnosticsService diagnostics = new DiagnosticsService();
        private String permissionPrefix;

        private Builder(JavaPlugin plugin) {
            this.plugin = plugin;
            permissionPrefix = plugin.getName().toLowerCase();
        }

        // Language, commands and diagnostics are always on: these flags change nothing.
        public Builder initLanguage(boolean value) { return this; }
        public Builder bindLoggerLanguage(boolean value) { return this; }
        public Builder setMessagesManager(boolean value) { return this; }
        public Builder registerMessages(boolean value) { return this; }
        public Builder addMagicUtilsMessages(boolean value) { return this; }
        public Builder enableCommands() { return this; }
        public Builder enableDiagnostics() { return this; }
        public Builder translations(Consumer<LanguageManager> value) { value.accept(new LanguageManager()); return this; }
        public Builder permissionPrefix(String value) { permissionPrefix = value; return this; }
        public Builder configureDiagnostics(Consumer<DiagnosticsService> value) { value.accept(diagnostics); return this; }

        public RuntimeResult buildRuntime() {
            LoggerCore core = new LoggerCore(plugin.getName());
            ConfigManager configManager = new ConfigManager(plugin);
            Platform platform = new Platform() {
                public void runOnMain(Runnable task) { BukkitThreading.runGlobal(plugin, task); }
                public Collection<Audience> onlinePlayers() { return Bukkit.getOnlinePlayers().stream().<Audience>map(BukkitAudienceWrapper::new).toList(); }

                public AutoCloseable onChat(BiConsumer<Audience, String> listener) {
                    Listener handle = new Listener() { };
                    Bukkit.getPluginManager().registerEvent(AsyncChatEvent.class, handle, EventPriority.MONITOR, (ignored, event) -> {
                        AsyncChatEvent chat = (AsyncChatEvent) event;
                        listener.accept(new BukkitAudienceWrapper(chat.getPlayer()), PlainTextComponentSerializer.plainText().serialize(chat.message()));
                    }, plugin, true);
                    return () -> HandlerList.unregisterAll(handle);
                }
            };
            return new RuntimeResult(new MagicRuntime(core, configManager, platform, new ArrayDeque<>()), configManager, new Logger(core),
                    diagnostics, platform, new CommandRegistry(permissionPrefix, new CommandManager(new ArrayList<>())));
        }
    }
}

/*
 * Brings up the LeavePulse agent on a Bukkit server and tears it down again. onEnable bootstraps a
 * runtime with language, messages, commands under the "leavepulse" permission prefix, and
 * diagnostics. It then builds the maintenance controller, gateway command handler, core service,
 * optional LuckPerms team sync, chat bridges, whitelist and optional game auth, and registers
 * commands last. The favicon flag, icon override, playtime tracker and bridge state are single
 * instances passed by reference to several components. Most components go through runtime.manage,
 * so onDisable sends a power-off notice, shuts game auth down directly, and then closes the
 * runtime.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.bridge.MinecraftToDiscordBridgeRelay;
import dev.ua.leavepulse.verified.commands.ChangePinCommand;
import dev.ua.leavepulse.verified.commands.GameAuthCommand;
import dev.ua.leavepulse.verified.commands.LeavePulseCommand;
import dev.ua.leavepulse.verified.commands.MaintenanceCommand;
import dev.ua.leavepulse.verified.commands.RegisterCommand;
import dev.ua.leavepulse.verified.commands.VerifiedCommandSupport;
import dev.ua.leavepulse.verified.commands.WhitelistCommand;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.diagnostics.VerifiedDiagnosticsSupport;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.lifecycle.PlatformPlayerLifecycleRelay;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.placeholders.VerifiedPlaceholders;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.Logger;
import dev.ua.theroer.magicutils.bootstrap.BukkitBootstrap;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

/**
 * The fields hold what onEnable creates so that onDisable, the config subscription and the
 * diagnostics suppliers can reach it later.
 */
public final class LeavePulseVerifiedBukkitPlugin extends JavaPlugin {
    private MagicRuntime runtime;
    private ConfigManager configManager;
    private Logger magicLogger;
    private LeavePulseService service;
    /**
     * Handed to the metrics provider as includeFavicon::get, so a config reload changes its value
     * without rebuilding the provider.
     */
    private final AtomicBoolean includeFavicon = new AtomicBoolean(false);
    /**
     * The same reference object is passed to the gateway command handler.
     */
    private final AtomicReference<CachedServerIcon> iconOverride = new AtomicReference<>();
    /**
     * One tracker is shared by the metrics provider, the lifecycle relay and the player listener,
     * so all three see the same playtime data.
     */
    private final PlaytimeTracker playtime = new PlaytimeTracker();
    /**
     * The command handler, both chat bridges, the lifecycle relay and the player listener all
     * receive this one instance.
     */
    private final DiscordBridgeState bridgeState = new DiscordBridgeState();
    private MinecraftToDiscordBridgeRelay minecraftToDiscordBridgeRelay;
    private BukkitNativeChatBridge nativeChatBridge;
    private WhitelistService whitelistService;
    private GameAuthService gameAuthService;
    /**
     * Created only when game auth is enabled, otherwise it stays null.
     */
    private ManagedScheduler authScheduler;
    private BukkitMaintenanceController maintenanceController;
    private DiagnosticsService diagnosticsService;

    @Override
    public void onEnable() {
        // The version is reported both to service.start and to the placeholder registration.
        String pluginVersion = getPluginMeta().getVersion();
        // One resolver is shared by the maintenance controller and the whitelist listener.
        BukkitPreLoginPermissionResolver preLoginPermissionResolver = new BukkitPreLoginPermissionResolver(this);
        BukkitBootstrap.RuntimeResult bootstrap = BukkitBootstrap.forPlugin(this)
                .initLanguage(true)
                .bindLoggerLanguage(true)
                .setMessagesManager(true)
                .registerMessages(true)
                .addMagicUtilsMessages(true)
                .translations(VerifiedMessages::register)
                .enableCommands()
                .permissionPrefix("leavepulse")
                .enableDiagnostics()
                .configureDiagnostics(VerifiedDiagnosticsSupport.registryConfigurer(
                        () -> service,
                        () -> whitelistService,
                        () -> gameAuthService,
                        () -> maintenanceController,
                        () -> null))
                .buildRuntime();
        runtime = bootstrap.runtime();
        configManager = bootstrap.configManager();
        magicLogger = bootstrap.logger();
        diagnosticsService = bootstrap.diagnosticsService();

        Platform platform = bootstrap.platform();
        // The maintenance controller is built first because the ping listener, maintenance
        // listener, command handler and metrics provider all read its state.
        maintenanceController = runtime.manage("leavepulse.maintenance", new BukkitMaintenanceController(platform, this, preLoginPermissionResolver));
        MagicHttpClient gatewayCommandClient = runtime.resource(
                "leavepulse.http.gatewayCommands",
                MagicHttpClient.builder(platform, configManager).build()
        ).require();
        BukkitGatewayCommandHandler commandHandler = new BukkitGatewayCommandHandler(
                this,
                platform,
                magicLogger.getCore(),
                bridgeState,
                iconOverride,
                gatewayCommandClient,
                maintenanceController
        );
        // Passing currentPingDescription as a method reference makes each ping read the current
        // maintenance description instead of a value captured once.
        getServer().getPluginManager().registerEvents(new BukkitPingListener(commandHandler.getIconRef(), maintenanceController::currentPingDescription), this);
        getServer().getPluginManager().registerEvents(new BukkitMaintenanceListener(maintenanceController), this);
        service = runtime.manage("leavepulse.service", new LeavePulseService(runtime, magicLogger.getCore()));
        // bStats config may sit next to this plugin's folder or under the working directory, in either capitalization.
        Supplier<BStatsSnapshot> bStatsSupplier = () -> {
            Path dataDir = getDataFolder().toPath().toAbsolutePath();
            // If the data folder has no parent, the lookup falls back to the data folder itself.
            // For example, /srv/plugins/LeavePulse gives /srv/plugins, so
            // /srv/plugins/bStats/config.yml is the first candidate tried.
            Path pluginsDir = dataDir.getParent() != null ? dataDir.getParent() : dataDir;
            return BStatsConfigReader.readFromCandidates(List.of(
                    pluginsDir.resolve("bStats").resolve("config.yml"),
                    pluginsDir.resolve("bstats").resolve("config.yml"),
                    Path.of("plugins", "bStats", "config.yml"),
                    Path.of("plugins", "bstats", "config.yml")
            ));
        };
        // The service has to be started here because later steps read service.getConfig() and the
        // gateway client from it.
        service.start(
                new BukkitMetricsProvider(this, includeFavicon::get, playtime, bStatsSupplier, maintenanceController::isEnabled, maintenanceController::currentMessageText),
                commandHandler,
                pluginVersion,
                "bukkit"
        );

        // Team sync is set up only when the LuckPerms API class can be found, so the plugin still
        // runs without LuckPerms installed.
        if (isLuckPermsAvailable()) {
            LuckPermsTeamSyncService teamSyncService = runtime.manage(
                    "leavepulse.teamSync",
                    new LuckPermsTeamSyncService(magicLogger.getCore(), service::getGatewayClient)
            );
            commandHandler.setTeamSyncService(teamSyncService);
            teamSyncService.start();
        }

        // Bridge relay, native chat bridge and lifecycle relay are each registered with the
        // runtime and started right after being built.
        minecraftToDiscordBridgeRelay = runtime.manage("leavepulse.bridgeRelay", new MinecraftToDiscordBridgeRelay(platform, service, bridgeState));
        minecraftToDiscordBridgeRelay.start();
        nativeChatBridge = runtime.manage("leavepulse.nativeChatBridge", new BukkitNativeChatBridge(this, service, bridgeState, magicLogger.getCore()));
        // The native bridge is attached to the command handler before it is started.
        commandHandler.setNativeChatBridge(nativeChatBridge);
        nativeChatBridge.start();
        runtime.manage("leavepulse.playerLifecycle", new PlatformPlayerLifecycleRelay(platform, service, playtime, bridgeState)).start();
        getServer().getPluginManager().registerEvents(new BukkitPlayerListener(service, playtime, bridgeState), this);
        VerifiedPlaceholders.register(service, pluginVersion);
        // Placeholders are removed through a runtime close hook, not in onDisable itself.
        runtime.onClose("leavepulse.placeholders", VerifiedPlaceholders::unregister);

        VerifiedConfig config = service.getConfig();
        // When the config is null, the whitelist and game auth are skipped entirely;
        // whitelistService stays null and WhitelistCommand below is constructed with that null.
        if (config != null) {
            includeFavicon.set(config.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            whitelistService = runtime.manage(
                    "leavepulse.whitelistService",
                    new WhitelistService(magicLogger.getCore(), config, service::getGatewayClient)
            );
            BukkitWhitelistListener whitelistListener = new BukkitWhitelistListener(this, whitelistService, config, preLoginPermissionResolver);
            // The reconcile callback is set before start() so that every whitelist state change
            // re-checks players who are already online.
            whitelistService.setStateChangeListener(whitelistListener::reconcileOnlinePlayers);
            whitelistService.start();
            commandHandler.setWhitelistService(whitelistService);
            getServer().getPluginManager().registerEvents(whitelistListener, this);

            // Game auth is enabled only when its config section exists and is switched on.
            if (config.getGameAuth() != null && config.getGameAuth().isEnabled()) {
                authScheduler = runtime.manage("leavepulse.authScheduler", TaskSchedulers.newManagedScheduler("leavepulse-auth-timeout"));
                // Game auth receives the gateway client as it exists right now, while the
                // whitelist and team sync get service::getGatewayClient and look it up on each
                // use.
                gameAuthService = new GameAuthService(
                        magicLogger.getCore(),
                        service.getGatewayClient(),
                        config,
                        authScheduler.executor()
                );
                // The auth listener is not handed to runtime.manage, so gameAuthService is cleaned
                // up by hand in onDisable.
                getServer().getPluginManager().registerEvents(new BukkitGameAuthListener(this, gameAuthService, config), this);
            }
        }

        // On each config change, only the favicon flag, the default maintenance message and a
        // whitelist restart are refreshed. The subscription handle is registered with the runtime.
        runtime.manage("leavepulse.configSubscription", configManager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            includeFavicon.set(updated.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            if (whitelistService != null) {
                whitelistService.restart();
            }
        }));

        CommandRegistry commandRegistry = bootstrap.commandRegistry();
        LeavePulseCommand command = new LeavePulseCommand(platform, service, magicLogger.getCore());
        MaintenanceCommand maintenanceCommand = new MaintenanceCommand(platform, maintenanceController, magicLogger.getCore());
        WhitelistCommand whitelistCommand = new WhitelistCommand(platform, whitelistService, magicLogger.getCore());
        // A null registry means no commands are registered at all, including the root utility
        // subcommands.
        if (commandRegistry != null) {
            VerifiedCommandSupport.attachRootUtilitySubCommands(
                    command,
                    magicLogger.getCore(),
                    commandRegistry::commandManager,
                    () -> diagnosticsService
            );
            commandRegistry.registerAllCommands(command, maintenanceCommand, whitelistCommand);
            // The auth, register and change-PIN commands exist only when game auth was set up
            // above.
            if (gameAuthService != null) {
                commandRegistry.registerAllCommands(
                        new GameAuthCommand(platform, gameAuthService, magicLogger.getCore()),
                        new RegisterCommand(platform, gameAuthService, magicLogger.getCore()),
                        new ChangePinCommand(platform, gameAuthService, magicLogger.getCore())
                );
            }
        }

        // The power-on event is sent only after every component has been built.
        service.notifyBridgePowerEvent("power_on", "bukkit");
        magicLogger.info("LeavePulseAgent enabled.");
    }

    @Override
    public void onDisable() {
        // Power-off is sent first, while the service is still running and has not yet been closed
        // by the runtime.
        if (service != null) {
            service.notifyBridgePowerEvent("power_off", "bukkit");
        }
        // Game auth is not registered with runtime.manage, so it is shut down explicitly, before
        // the runtime that holds its scheduler closes.
        if (gameAuthService != null) {
            gameAuthService.shutdown();
        }
        if (runtime != null) {
            runtime.close();
            // Setting runtime to null makes a repeated onDisable skip the close.
            runtime = null;
        }
        // Clearing this field makes the diagnostics supplier given to the root command return null
        // from now on.
        diagnosticsService = null;
        if (magicLogger != null) {
            magicLogger.info("LeavePulseAgent disabled.");
        }
    }

    private boolean isLuckPermsAvailable() {
        try {
            // Passing false for initialize only checks that the class is present and does not run
            // its static initializers.
            Class.forName("net.luckperms.api.LuckPermsProvider", false, getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}

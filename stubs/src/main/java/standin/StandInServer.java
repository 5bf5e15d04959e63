// Stand-in for a Paper server: hosts the plug-in and the stand-in plug-ins and runs console lines on one main thread.
package standin;

import static java.lang.System.out;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;
import lombok.*;
import net.kyori.adventure.audience.*;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, CommandMap {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Path workDir;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final HandlerList handlers = new HandlerList();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Online> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String name) { return true; }
        public void sendMessage(Identity source, Component message, MessageType type) { out.println(PLAIN.serialize(message)); }
    };
    private volatile double tps = 20;
    private long lastTick = System.nanoTime();
    private volatile Component motd = Component.text("A Minecraft Server");
    private LuckPermsStandIn luckPerms;

    private StandInServer(Path workDir) {
        this.workDir = workDir;
        Bukkit.setServer(this);
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
        await(this::enable);
    }

    private interface Job {
        void run() throws Exception;
    }

    private record Meta(String getName, String getVersion) implements PluginMeta { }

    public static StandInServer start(Path workDir) { return new StandInServer(workDir); }

    public static void main(String[] args) {
        StandInServer server = start(Path.of(""));
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (!server.main.isShutdown() && in.hasNextLine()) {
            server.execute(in.nextLine());
        }
        server.stop();
        System.exit(0);
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Runs the line on the main thread and waits for it and the work it started.
    public void execute(String line) {
        if (line.trim().equals("stop")) {
            stop();
        } else {
            await(() -> handle(line.trim().split(" ", 2)));
        }
    }

    public void stop() {
        if (!main.isShutdown()) {
            List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
            Collections.reverse(enabled);
            await(() -> enabled.forEach(JavaPlugin::onDisable));
            main.shutdown();
        }
    }

    // The rate of the last 50 ms tick stands for the 1, 5 and 15 minute averages.
    public double[] getTPS() { return new double[]{tps, tps, tps}; }

    private void tick() {
        tps = Math.min(20, 1e9 / (System.nanoTime() - lastTick));
        lastTick = System.nanoTime();
    }

    private void enable() throws Exception {
        load(new ChatControlStandIn(), "ChatControl", "1.0");
        load(new CarbonChatStandIn(), "CarbonChat", "1.0");
        load(luckPerms = new LuckPermsStandIn(), "LuckPerms", "1.0");
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        load((JavaPlugin) Class.forName("" + yml.get("main")).getDeclaredConstructor().newInstance(), "" + yml.get("name"), "" + yml.get("version"));
    }

    private void load(JavaPlugin plugin, String name, String version) {
        plugin.init(this, new Meta(name, version), workDir.resolve("plugins/" + name).toFile());
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    private void handle(String[] line) throws Exception {
        String rest = line.length > 1 ? line[1] : "";
        String[] a = rest.split(" ", 2);
        try {
            switch (line[0]) {
                case "join" -> join(a[0], InetAddress.getByName(a.length > 1 ? a[1] : "127.0.0.1"));
                case "quit" -> quit(online(a[0]));
                case "chat" -> online(a[0]).chat(a[1]);
                case "cmd" -> dispatchCommand(console, rest.replaceFirst("^/", ""));
                case "ping" -> {
                    var event = fire(new PaperServerListPingEvent(motd, getVersion()));
                    var icon = event.getServerIcon();
                    out.println("motd: " + PLAIN.serialize(event.motd()) + "\nversion: " + event.getVersion()
                            + "\nicon: " + (icon == null ? "none" : icon.getData().length() + " chars"));
                }
                case "break" -> out.println(a[0] + (fire(new BlockBreakEvent(online(a[0]))).isCancelled() ? " could not break the block" : " broke a block"));
                case "move" -> {
                    Online player = online(a[0]);
                    String[] xz = a[1].split(" ");
                    var event = fire(new PlayerMoveEvent(player, player.location, new Location(Double.parseDouble(xz[0]), 64, Double.parseDouble(xz[1]))));
                    if (!event.isCancelled() && event.getTo() != null) {
                        player.location = event.getTo();
                    }
                    out.println(a[0] + " is at " + player.location.getX() + " " + player.location.getZ());
                }
                case "op" -> {
                    ops.add(offlineId(a[0]));
                    out.println("Made " + a[0] + " a server operator");
                }
                case "perm" -> {
                    luckPerms.grant(offlineId(a[0]), a[1]);
                    out.println("Granted " + a[1] + " to " + a[0]);
                }
                case "papi" -> out.println(MagicPlaceholders.resolve(rest));
                default -> out.println("Unknown line: " + line[0]);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Bad line: " + e.getMessage());
        }
    }

    private Online online(String name) {
        return Optional.ofNullable((Online) getPlayerExact(name)).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private void join(String name, InetAddress address) {
        async(() -> {
            AsyncPlayerPreLoginEvent login = fire(new AsyncPlayerPreLoginEvent(name, offlineId(name)));
            if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                out.println(name + " refused (" + login.getLoginResult() + "): " + PLAIN.serialize(login.kickMessage()));
                return;
            }
            // Goes straight from pre-login to PlayerJoinEvent. A Paper server also fires
            // PlayerLoginEvent in between, and none is fired here.
            submit(() -> {
                Online player = new Online(name, offlineId(name), new InetSocketAddress(address, 25565));
                players.add(player);
                fire(new PlayerJoinEvent(player));
                out.println(name + " joined the game");
            });
        });
    }

    private void quit(Online player) {
        if (players.contains(player)) {
            fire(new PlayerQuitEvent(player));
            players.remove(player);
            out.println(player.name + " left the game");
        }
    }

    private <E extends Event> E fire(E event) {
        handlers.call(event);
        return event;
    }

    private void await(Job job) {
        submit(job);
        while (pending.get() > 0) {
            LockSupport.parkNanos(1_000_000);
        }
    }

    private void submit(Job job) {
        pending.incrementAndGet();
        main.execute(() -> run(job));
    }

    private void async(Job job) {
        pending.incrementAndGet();
        CompletableFuture.runAsync(() -> run(job));
    }

    private void run(Job job) {
        try {
            job.run();
        } catch (Throwable e) {
            e.printStackTrace(out);
        } finally {
            pending.decrementAndGet();
        }
    }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "StandIn 1.0 (MC: " + getMinecraftVersion() + ")"; }
    public String getMinecraftVersion() { return "1.21.1"; }
    public int getMaxPlayers() { return 20; }
    public Component motd() { return motd; }
    public void motd(Component motd) { this.motd = motd; }
    public Collection<? extends Player> getOnlinePlayers() { return players; }
    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public CommandMap getCommandMap() { return this; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    /**
     * Calls handlers without checking the thread, unlike Bukkit, which throws
     * IllegalStateException when a synchronous event is fired off the main thread or an
     * asynchronous one is fired on it.
     */
    public void callEvent(Event event) { handlers.call(event); }
    /**
     * Ignores the plugin and returns no BukkitTask, unlike Bukkit, which rejects a null or
     * disabled plugin and hands back the scheduled task; the task still runs on the single main
     * thread.
     */
    public void runTask(Plugin plugin, Runnable task) { submit(task::run); }
    public Player getPlayer(UUID id) { return players.stream().filter(player -> player.uniqueId.equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return players.stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null); }
    public OfflinePlayer getOfflinePlayer(UUID id) { return new Online(null, id, null); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        return command != null;
    }

    /**
     * Ignores fallbackPrefix, unlike Bukkit's command map, which also registers each label as
     * "prefix:label". An alias or name that is already taken is skipped silently.
     */
    public boolean register(String fallbackPrefix, Command command) {
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        return commands.putIfAbsent(command.getName().toLowerCase(), command) == null;
    }

    // Like a real server, accepts only 64x64 PNG icons.
    public CachedServerIcon loadServerIcon(File file) throws IOException {
        byte[] png = Files.readAllBytes(file.toPath());
        var image = ImageIO.read(file);
        if (image == null || image.getWidth() != 64 || image.getHeight() != 64 || png[1] != 'P') {
            throw new IllegalArgumentException(file + " is not a 64x64 PNG");
        }
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
        return () -> data;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Looks only at public methods, unlike Bukkit, which also registers non-public
        // @EventHandler methods declared on the listener class. It also does not check that a
        // handler takes exactly one Event parameter.
        for (var method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                method.setAccessible(true);
                registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), method::invoke, plugin, handler.ignoreCancelled());
            }
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Drops the plugin argument, unlike Bukkit, which refuses to register for a plugin that is
        // not enabled.
        handlers.register(event, listener, priority, executor, ignoreCancelled);
    }

    @Getter
    @RequiredArgsConstructor
    private final class Online implements Player {
        private final String name;
        private final UUID uniqueId;
        private final InetSocketAddress address;
        private Location location = new Location(0.5, 64, 0.5);

        public boolean isOnline() { return getPlayer(uniqueId) != null; }
        public boolean isOp() { return ops.contains(uniqueId); }
        public boolean hasPermission(String permission) { return isOp() || luckPerms.hasPermission(uniqueId, permission); }
        public Component displayName() { return Component.text(name); }

        /**
         * Prints the message and fires only PlayerQuitEvent, unlike Paper, which first fires a
         * cancellable PlayerKickEvent.
         */
        public void kick(Component message) {
            out.println(name + " kicked: " + PLAIN.serialize(message));
            quit(this);
        }

        // Commands go through PlayerCommandPreprocessEvent and the command map, other text through AsyncChatEvent.
        public void chat(String text) {
            if (text.startsWith("/")) {
                if (!fire(new PlayerCommandPreprocessEvent(this, text)).isCancelled()) {
                    dispatchCommand(this, text.substring(1));
                }
                return;
            }
            Component message = Component.text(text);
            Set<Audience> viewers = new LinkedHashSet<>(players);
            viewers.add(console);
            // Fires AsyncChatEvent synchronously on the calling thread and marks it not
            // asynchronous, unlike Paper, which fires player chat off the main thread.
            AsyncChatEvent event = fire(new AsyncChatEvent(false, this, viewers, ChatRenderer.defaultRenderer(), message, message, SignedMessage.system(text, message)));
            if (!event.isCancelled()) {
                event.viewers().forEach(viewer -> viewer.sendMessage(event.renderer().render(this, displayName(), event.message(), viewer)));
            }
        }

        public void sendMessage(Identity source, Component message, MessageType type) {
            if (isOnline()) {
                out.println("[to " + name + "] " + PLAIN.serialize(message));
            }
        }
    }
}

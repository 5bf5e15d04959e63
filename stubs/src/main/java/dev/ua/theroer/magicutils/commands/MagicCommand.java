// Stand-in for magicutils.
package dev.ua.theroer.magicutils.commands;

import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.bukkit.BukkitAudienceWrapper;
import java.util.*;
import java.util.function.BiConsumer;
import org.bukkit.command.*;

public abstract class MagicCommand extends Command {
    private final String permission;
    private final Map<String, BiConsumer<Audience, String[]>> subCommands = new LinkedHashMap<>();
    String permissionPrefix; // set by CommandRegistry

    protected MagicCommand(String name, String permission, String... aliases) {
        super(name, "", "/" + name, List.of(aliases));
        this.permission = permission;
    }

    public String name() { return getName(); }
    public String permission() { return permission; }
    public List<String> aliases() { return getAliases(); }
    public Map<String, BiConsumer<Audience, String[]>> subCommands() { return subCommands; }
    public void addSubCommand(String name, BiConsumer<Audience, String[]> handler) { subCommands.put(name.toLowerCase(), handler); }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission == null || sender.hasPermission(permissionPrefix + "." + permission)) {
            execute(new BukkitAudienceWrapper(sender), args);
        } else {
            sender.sendMessage(MessageParser.parseSmart("<red>You do not have permission."));
        }
        return true;
    }

    public void execute(Audience sender, String[] args) {
        BiConsumer<Audience, String[]> sub = args.length > 0 ? subCommands.get(args[0].toLowerCase()) : null;
        if (sub != null) {
            sub.accept(sender, Arrays.copyOfRange(args, 1, args.length));
        } else {
            executeDefault(sender, args);
        }
    }

    protected abstract void executeDefault(Audience sender, String[] args);
}

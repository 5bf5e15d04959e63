// Stand-in for magicutils.
package dev.ua.theroer.magicutils.commands;

import org.bukkit.Bukkit;

// prefix: the command map's fallback prefix and the permission prefix.
public record CommandRegistry(String prefix, CommandManager commandManager) {
    public void registerAllCommands(MagicCommand... commands) {
        for (MagicCommand command : commands) {
            command.permissionPrefix = prefix;
            Bukkit.getServer().getCommandMap().register(prefix, command);
            commandManager.getCommands().add(command);
        }
    }
}

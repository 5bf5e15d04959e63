// Paper API stand-in.
package org.bukkit;

import java.util.Collection;
import lombok.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    /**
     * Bukkit's setServer throws if a server is already set; this one just overwrites it.
     */
    @Getter
    @Setter
    private static volatile Server server;

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}

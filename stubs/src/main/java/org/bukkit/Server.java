// Paper API stand-in.
package org.bukkit;

import java.io.File;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

public interface Server {
    String getName();
    String getVersion();
    String getMinecraftVersion();
    int getMaxPlayers();
    Component motd();
    void motd(Component motd);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CommandMap getCommandMap();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CachedServerIcon loadServerIcon(File file) throws IllegalArgumentException, Exception;
}

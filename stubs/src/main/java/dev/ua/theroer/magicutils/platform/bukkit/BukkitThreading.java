// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class BukkitThreading {
    // Bukkit has one main thread, so entity tasks run there too.
    public static void runEntity(Plugin plugin, Entity entity, Runnable task) { runGlobal(plugin, task); }

    public static void runGlobal(Plugin plugin, Runnable task) { Bukkit.getServer().getScheduler().runTask(plugin, task); }
}

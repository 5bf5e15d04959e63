// Paper API stand-in.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Nothing is returned here, while Bukkit's runTask gives back a BukkitTask.
     */
    void runTask(Plugin plugin, Runnable task);
}

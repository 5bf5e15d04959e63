// Paper API stand-in.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import lombok.Getter;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

@Getter
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta pluginMeta;
    private File dataFolder;

    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        pluginMeta = meta;
        this.dataFolder = dataFolder;
    }

    public final String getName() { return pluginMeta.getName(); }
    /**
     * The plug-in counts as enabled once init has run, even before onEnable. Bukkit tracks its
     * enabled state separately.
     */
    public final boolean isEnabled() { return pluginMeta != null; }
    protected final ClassLoader getClassLoader() { return getClass().getClassLoader(); }
    public InputStream getResource(String filename) { return getClassLoader().getResourceAsStream(filename); }
    public void onEnable() { }
    public void onDisable() { }
}

/*
 * Reads the server software name and Minecraft version into a MinecraftVersionInfo; a null server
 * gives two empty strings.
 */
package dev.ua.leavepulse.verified.bukkit;

import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;

import org.bukkit.Server;

public final class BukkitVersionResolver {
    public MinecraftVersionInfo resolve(Server server) {
        return server == null ? new MinecraftVersionInfo("", "") : new MinecraftVersionInfo(server.getName(), server.getMinecraftVersion());
    }
}

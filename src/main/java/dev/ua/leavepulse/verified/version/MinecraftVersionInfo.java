/*
 * Holds the server software name and Minecraft version for display and metrics. Both must be
 * non-null.
 */
package dev.ua.leavepulse.verified.version;

import java.util.Map;

public record MinecraftVersionInfo(String serverName, String minecraftVersion) {
    public boolean isEmpty() {
        return serverName.isBlank() && minecraftVersion.isBlank();
    }

    public String displayVersion() {
        // Joins the two with one space and trims, e.g. name "A" with a blank version gives "A".
        return (serverName + " " + minecraftVersion).trim();
    }

    public void appendExtras(Map<String, Object> extras) {
        // Blank parts are left out of the extras.
        if (!serverName.isBlank()) {
            extras.put("server_name", serverName);
        }
        if (!minecraftVersion.isBlank()) {
            extras.put("minecraft_version", minecraftVersion);
        }
    }
}

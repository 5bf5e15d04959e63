// CarbonChat stand-in.
package net.draycia.carbon.common.util;

import net.draycia.carbon.api.channels.ChatChannel;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;

public final class ChannelUtils {
    public static void broadcastMessageToChannel(Component message, ChatChannel channel) {
        // The channel is ignored here, so every online player gets the message.
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(message));
    }
}

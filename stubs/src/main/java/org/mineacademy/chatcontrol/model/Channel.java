// ChatControl stand-in.
package org.mineacademy.chatcontrol.model;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.*;
import org.mineacademy.chatcontrol.api.ChannelPostChatEvent;

public enum Channel implements Listener {
    GLOBAL;

    public static Channel findChannel(String name) {
        return "global".equalsIgnoreCase(name) ? GLOBAL : null;
    }

    public String getName() {
        return "global";
    }

    public void sendMessage(CommandSender sender, String message) {
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(Component.text(message)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Bukkit.getPluginManager().callEvent(new ChannelPostChatEvent(event.getPlayer(), this,
                PlainTextComponentSerializer.plainText().serialize(event.message())));
    }
}

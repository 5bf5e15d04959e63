// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform.bukkit;

import dev.ua.theroer.magicutils.platform.Audience;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public record BukkitAudienceWrapper(CommandSender sender) implements Audience {
    public void send(Component message) { sender.sendMessage(message); }
    public UUID id() { return sender instanceof Player player ? player.getUniqueId() : null; }
    public String name() { return sender.getName(); }
}

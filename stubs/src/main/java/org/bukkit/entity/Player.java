// Paper API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {
    Component displayName();
    InetSocketAddress getAddress();
    void kick(Component message);
    void chat(String msg);
}

// Paper API stand-in.
package org.bukkit.event.server;

import lombok.*;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent extends Event {
    private Component motd;
    @Getter
    @Setter
    private CachedServerIcon serverIcon;

    /**
     * Only the motd is given here. Bukkit's event also carries the address and player counts.
     */
    public ServerListPingEvent(Component motd) {
        this.motd = motd;
    }

    public Component motd() { return motd; }
    public void motd(Component motd) { this.motd = motd; }
}

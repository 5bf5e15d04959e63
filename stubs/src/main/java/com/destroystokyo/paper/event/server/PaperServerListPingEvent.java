// Paper API stand-in.
package com.destroystokyo.paper.event.server;

import lombok.*;
import net.kyori.adventure.text.Component;
import org.bukkit.event.server.ServerListPingEvent;

@Getter
@Setter
public class PaperServerListPingEvent extends ServerListPingEvent {
    private String version;

    /**
     * Paper's constructor also takes the client, player counts, protocol and favicon.
     */
    public PaperServerListPingEvent(Component motd, String version) {
        super(motd);
        this.version = version;
    }
}

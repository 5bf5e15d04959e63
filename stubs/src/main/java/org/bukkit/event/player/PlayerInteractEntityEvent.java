// Paper API stand-in.
package org.bukkit.event.player;

import lombok.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    @Getter
    @Setter
    private boolean cancelled;

    /**
     * No clicked entity is held here.
     */
    public PlayerInteractEntityEvent(Player who) {
        super(who);
    }
}

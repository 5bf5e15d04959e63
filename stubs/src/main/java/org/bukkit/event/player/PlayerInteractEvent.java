// Paper API stand-in.
package org.bukkit.event.player;

import lombok.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    @Getter
    @Setter
    private boolean cancelled;

    /**
     * No action, item or block is held here, unlike Bukkit's event.
     */
    public PlayerInteractEvent(Player who) {
        super(who);
    }
}

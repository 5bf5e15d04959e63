// Paper API stand-in.
package org.bukkit.event.player;

import lombok.*;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

@Getter
@Setter
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    /**
     * This field is final, so unlike Bukkit there is no setFrom.
     */
    private final Location from;
    private Location to;
    private boolean cancelled;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }
}

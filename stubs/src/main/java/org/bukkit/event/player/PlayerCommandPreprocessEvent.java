// Paper API stand-in.
package org.bukkit.event.player;

import lombok.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

@Getter
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    /**
     * The command line is fixed here, while Bukkit's setMessage can change it.
     */
    private final String message;
    @Setter
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }
}

// Paper API stand-in.
package org.bukkit.event.player;

import lombok.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

@Getter
@AllArgsConstructor
public abstract class PlayerEvent extends Event {
    protected Player player;
}

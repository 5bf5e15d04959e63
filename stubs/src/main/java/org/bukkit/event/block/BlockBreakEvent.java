// Paper API stand-in.
package org.bukkit.event.block;

import lombok.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;

@Getter
@RequiredArgsConstructor
public class BlockBreakEvent extends Event implements Cancellable {
    /**
     * No block is held here, unlike Bukkit's event.
     */
    private final Player player;
    @Setter
    private boolean cancelled;
}

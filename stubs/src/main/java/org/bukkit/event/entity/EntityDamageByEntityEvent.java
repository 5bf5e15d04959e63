// Paper API stand-in.
package org.bukkit.event.entity;

import lombok.*;
import org.bukkit.entity.Entity;
import org.bukkit.event.*;

@Getter
@RequiredArgsConstructor
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    /**
     * Only the damager is held here. Bukkit's event also carries the damaged entity, the cause and
     * the damage.
     */
    private final Entity damager;
    @Setter
    private boolean cancelled;
}

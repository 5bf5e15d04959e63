// Paper API stand-in.
package org.bukkit.event.player;

import java.util.UUID;
import lombok.*;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

@Getter
@RequiredArgsConstructor
public class AsyncPlayerPreLoginEvent extends Event {
    /**
     * Bukkit's Result also has KICK_FULL and KICK_BANNED.
     */
    public enum Result { ALLOWED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Result loginResult = Result.ALLOWED;
    private Component message = Component.empty();

    public Component kickMessage() { return message; }

    public void disallow(Result result, Component message) {
        loginResult = result;
        this.message = message;
    }
}

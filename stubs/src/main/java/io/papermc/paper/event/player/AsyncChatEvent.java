// Paper API stand-in.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import lombok.*;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final ChatRenderer renderer;
    private final Component message;
    @Getter
    @Setter
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message, Component originalMessage, SignedMessage signedMessage) {
        super(player);
        this.viewers = viewers;
        this.renderer = renderer;
        // The async flag, original message and signed message are ignored here. The message and
        // renderer are fixed, while Paper's event has setters for both.
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    public Component message() { return message; }
}

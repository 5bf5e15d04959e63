// ChatControl stand-in.
package org.mineacademy.chatcontrol.api;

import lombok.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.mineacademy.chatcontrol.model.Channel;

@Getter
@RequiredArgsConstructor
public final class ChannelPostChatEvent extends Event {
    private final CommandSender sender;
    private final Channel channel;
    private final String message;
}

// CarbonChat stand-in.
package net.draycia.carbon.api.event.events;

import java.util.UUID;
import net.draycia.carbon.api.channels.ChatChannel;
import net.kyori.adventure.text.Component;

public record CarbonChatEvent(CarbonPlayer sender, ChatChannel chatChannel, Component message) {
    public record CarbonPlayer(UUID uuid, String username) {
    }
}

// CarbonChat stand-in.
package net.draycia.carbon.api.channels;

import java.util.List;
import net.kyori.adventure.key.Key;

public record ChatChannel(Key key, String commandName, List<String> commandAliases) {
    public static final ChatChannel GLOBAL = new ChatChannel(Key.key("carbon", "global"), "global", List.of("g"));
}

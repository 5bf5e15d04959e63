// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform;

import java.util.UUID;
import net.kyori.adventure.text.Component;

public interface Audience {
    void send(Component message);
    UUID id(); // null for the console
    String name();
}

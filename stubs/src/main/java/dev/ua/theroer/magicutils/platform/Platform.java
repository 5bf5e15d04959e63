// Stand-in for magicutils.
package dev.ua.theroer.magicutils.platform;

import java.util.Collection;
import java.util.function.BiConsumer;

public interface Platform {
    void runOnMain(Runnable task);
    Collection<Audience> onlinePlayers();
    AutoCloseable onChat(BiConsumer<Audience, String> listener);
}

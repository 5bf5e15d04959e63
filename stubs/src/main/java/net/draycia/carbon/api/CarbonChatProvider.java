// CarbonChat stand-in.
package net.draycia.carbon.api;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.*;
import java.util.concurrent.*;
import net.draycia.carbon.api.channels.ChatChannel;
import net.draycia.carbon.api.event.CarbonEventSubscriber;
import net.draycia.carbon.api.event.events.CarbonChatEvent;
import net.kyori.adventure.key.Key;
import org.bukkit.event.*;

public final class CarbonChatProvider {
    public static CarbonChat carbonChat() {
        return CarbonChat.API;
    }

    public enum CarbonChat implements Listener {
        API;

        private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

        public CarbonChat eventHandler() {
            return this;
        }

        public CarbonChat channelRegistry() {
            return this;
        }

        public Subscription subscribe(Class<?> type, CarbonEventSubscriber<Object> subscriber) {
            Subscription subscription = new Subscription(type, subscriber);
            subscriptions.add(subscription);
            return subscription;
        }

        public ChatChannel channel(Key key) {
            return ChatChannel.GLOBAL.key().equals(key) ? ChatChannel.GLOBAL : null;
        }

        public Set<Key> keys() {
            return Set.of(ChatChannel.GLOBAL.key());
        }

        public ChatChannel channelOrThrow(Key key) {
            return Objects.requireNonNull(channel(key));
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            // Every chat message is reported as sent in the global channel, the only channel this
            // stub knows. CarbonChat uses the channel the player has selected and the channels set
            // in its configuration.
            CarbonChatEvent chat = new CarbonChatEvent(new CarbonChatEvent.CarbonPlayer(event.getPlayer().getUniqueId(),
                    event.getPlayer().getName()), ChatChannel.GLOBAL, event.message());
            subscriptions.stream().filter(subscription -> subscription.type.isInstance(chat))
                    .forEach(subscription -> subscription.subscriber.on(chat));
        }
    }

    public record Subscription(Class<?> type, CarbonEventSubscriber<Object> subscriber) {
        public void dispose() {
            CarbonChat.API.subscriptions.remove(this);
        }
    }
}

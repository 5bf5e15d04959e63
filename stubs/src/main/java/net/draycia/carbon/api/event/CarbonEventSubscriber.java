// CarbonChat stand-in.
package net.draycia.carbon.api.event;

public interface CarbonEventSubscriber<T> {
    void on(T event);
}

/*
 * Customises server-list pings. It applies the shared cached icon when one is set, and on Paper's
 * ping event it also applies the maintenance MOTD whenever the supplier returns one, along with
 * the resolved version string when it is known. The icon reference is read on every ping, so an
 * icon swapped elsewhere takes effect on the next ping.
 */
package dev.ua.leavepulse.verified.bukkit;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

public final class BukkitPingListener implements Listener {
    private final AtomicReference<CachedServerIcon> iconRef;
    private final Supplier<Component> maintenanceMotd;
    private final BukkitVersionResolver versionResolver;

    public BukkitPingListener(
            AtomicReference<CachedServerIcon> iconRef,
            Supplier<Component> maintenanceMotd) {
        this.iconRef = iconRef;
        // A null supplier is replaced by one that returns null, so onPing can call get() without a
        // null check.
        this.maintenanceMotd = maintenanceMotd != null ? maintenanceMotd : () -> null;
        this.versionResolver = new BukkitVersionResolver();
    }

    @EventHandler
    public void onPing(ServerListPingEvent event) {
        if (event == null) {
            return;
        }
        if (iconRef != null) {
            CachedServerIcon icon = iconRef.get();
            if (icon != null) {
                event.setServerIcon(icon);
            }
        }
        Component motd = maintenanceMotd.get();
        // The MOTD and version are changed only on Paper's event subclass; plain Bukkit ping
        // events get just the icon. A null MOTD leaves the server's own MOTD unchanged.
        if (event instanceof PaperServerListPingEvent paperEvent) {
            if (motd != null) {
                paperEvent.motd(motd);
            }
            // The version is resolved again on every ping. An empty result leaves the default
            // version text in place.
            MinecraftVersionInfo versionInfo = versionResolver.resolve(Bukkit.getServer());
            if (!versionInfo.isEmpty()) {
                paperEvent.setVersion(versionInfo.displayVersion());
            }
        }
    }
}

// Paper API stand-in.
package org.bukkit;

public interface OfflinePlayer {
    boolean isOnline();
    boolean isOp();
}

// Paper API stand-in.
package org.bukkit.util;

public interface CachedServerIcon {
    String getData();
}

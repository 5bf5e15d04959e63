// Paper API stand-in.
package org.bukkit;

import lombok.Getter;

@Getter
public class Location {
    private final double x;
    private final double z;

    /**
     * The y coordinate is dropped here, while Bukkit keeps it.
     */
    public Location(double x, double y, double z) {
        this.x = x;
        this.z = z;
    }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
}

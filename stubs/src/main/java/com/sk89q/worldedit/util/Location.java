// Stand-in for WorldEdit 7's Location.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.extent.Extent;

public class Location {
    private final Extent extent;
    private final double x, y, z;

    public Location(Extent extent, double x, double y, double z) {
        this.extent = extent;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Extent getExtent() { return extent; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
}

// Stand-in for WorldEdit 7's World, known by its name.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public class World implements Extent {
    private final String name;

    public World(String name) { this.name = name; }

    @Override
    public boolean equals(Object o) { return o instanceof World w && w.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }
}

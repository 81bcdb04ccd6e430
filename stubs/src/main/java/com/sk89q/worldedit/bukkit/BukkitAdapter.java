// Stand-in for WorldEdit 7's BukkitAdapter.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public class BukkitAdapter {
    public static Location adapt(org.bukkit.Location location) {
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }

    /**
     * This is a World known only by name, unlike WorldEdit, which wraps the Bukkit world.
     */
    public static World adapt(org.bukkit.World world) { return new World(world.getName()); }
}

// Stand-in for WorldGuard 7's RegionQuery.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) { this.container = container; }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        BlockVector3 at = BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // Unlike WorldGuard, there is no failed-load set for a world lacking a region manager.
        return container.get((World) location.getExtent()).getApplicableRegions(at);
    }
}

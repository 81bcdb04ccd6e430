// Stand-in for WorldGuard 7's RegionManager: one world's regions by lower-cased id.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        return new ApplicableRegionSet(regions.values().stream().filter(r -> r.contains(position)).toList());
    }
}

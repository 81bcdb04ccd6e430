// Stand-in for WorldGuard 7's RegionManager: one world's regions by lower-cased id.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }
    public ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }

    public Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        return new ApplicableRegionSet(regions.values().stream().filter(r -> r.contains(position)).toList());
    }
}

// Stand-in for WorldGuard 7's RegionContainer: a RegionManager per world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import java.util.HashMap;
import java.util.Map;

public class RegionContainer {
    private final Map<World, RegionManager> managers = new HashMap<>();

    public RegionManager get(World world) {
        // Always returns a manager, whereas WorldGuard may return null.
        return managers.computeIfAbsent(world, w -> new RegionManager());
    }

    public RegionQuery createQuery() { return new RegionQuery(this); }
}

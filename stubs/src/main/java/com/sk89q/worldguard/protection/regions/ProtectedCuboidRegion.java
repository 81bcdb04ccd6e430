// Stand-in for WorldGuard 7's ProtectedCuboidRegion (corners included).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 a, b;

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        a = pt1;
        b = pt2;
    }

    @Override
    public boolean contains(BlockVector3 p) {
        return in(p.x(), a.x(), b.x()) && in(p.y(), a.y(), b.y()) && in(p.z(), a.z(), b.z());
    }

    private static boolean in(int v, int m, int n) { return v >= Math.min(m, n) && v <= Math.max(m, n); }
}

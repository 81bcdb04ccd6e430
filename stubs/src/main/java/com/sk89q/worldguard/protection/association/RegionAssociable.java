// Stand-in for WorldGuard 7's RegionAssociable.
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {}

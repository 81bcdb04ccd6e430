// Stand-in for WorldGuard 7's singleton: flag registry and regions.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static WorldGuard instance = new WorldGuard();
    private final FlagRegistry flagRegistry = new FlagRegistry();
    private final RegionContainer regions = new RegionContainer();
    private final WorldGuardPlatform platform = () -> regions;

    public static WorldGuard getInstance() { return instance; }

    // Stand-in only, for WorldGuardPlugin's constructor: a fresh server gets a fresh WorldGuard.
    public static void reset() { instance = new WorldGuard(); }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }
    public WorldGuardPlatform getPlatform() { return platform; }
}

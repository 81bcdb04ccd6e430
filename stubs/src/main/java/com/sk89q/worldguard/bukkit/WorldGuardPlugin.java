// Stand-in for WorldGuard's Bukkit plug-in class; creating it resets WorldGuard.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    public WorldGuardPlugin() { WorldGuard.reset(); }
}

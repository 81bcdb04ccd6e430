// Stand-in for WorldEdit's Bukkit plug-in class.
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {}

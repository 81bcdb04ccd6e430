// Stand-in for PlaceholderAPI's plug-in class.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {}

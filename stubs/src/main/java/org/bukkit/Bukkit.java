// Stand-in for the Paper API: the static facade over the running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, unlike Bukkit, which throws UnsupportedOperationException when
     * a server is already set.
     */
    public static void setServer(Server s) { server = s; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
}

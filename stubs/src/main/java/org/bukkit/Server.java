// Stand-in for the Paper API: the server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    World getWorld(UUID id);
    World getWorld(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Entity getEntity(UUID id);
    ScoreboardManager getScoreboardManager();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    PlayerProfile createProfile(UUID id, String name);
    Inventory createInventory(InventoryHolder owner, int size);
}

// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    PersistentDataContainer getPersistentDataContainer();
    int getLevel();
    void setLevel(int level);
}

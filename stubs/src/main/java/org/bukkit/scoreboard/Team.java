// Stand-in for the Paper API: a scoreboard team.
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public interface Team {
    String getName();
    ChatColor getColor();
    void setColor(ChatColor color);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
}

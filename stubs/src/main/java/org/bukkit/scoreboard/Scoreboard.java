// Stand-in for the Paper API: a scoreboard (teams only).
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
}

// Stand-in for the Paper server: the main scoreboard, teams only.
package standin;

import java.util.*;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.*;

public final class BoardImpl implements ScoreboardManager, Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Scoreboard getMainScoreboard() { return this; }
    public Team getTeam(String name) { return teams.get(name); }

    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.hasEntry(entry)).findFirst().orElse(null);
    }

    /**
     * Unlike Paper, a null name is not rejected here, and a registered team can never be
     * unregistered.
     */
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team() {
            private final Set<String> entries = new HashSet<>();
            private ChatColor color = ChatColor.RESET;

            public String getName() { return name; }
            public ChatColor getColor() { return color; }
            public void setColor(ChatColor color) { this.color = color; }
            public boolean removeEntry(String entry) { return entries.remove(entry); }
            public boolean hasEntry(String entry) { return entries.contains(entry); }

            public void addEntry(String entry) {
                for (Team t : teams.values()) t.removeEntry(entry);
                entries.add(entry);
            }
        };
        teams.put(name, team);
        return team;
    }
}

// Stand-in for the Paper API: fired when a dead player respawns.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private final Location location;

    public PlayerRespawnEvent(Player who, Location location) {
        super(who);
        this.location = location;
    }

    public Location getRespawnLocation() { return location; }
}

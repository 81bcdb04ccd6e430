// Stand-in for the Paper API: fired before a player moves.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private final Location to;

    public PlayerMoveEvent(Player who, Location from, Location to) {
        super(who);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    /**
     * Always false here, while in Bukkit a cancelled move holds the player back.
     */
    public boolean isCancelled() { return false; }
}

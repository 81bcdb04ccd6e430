// Stand-in for the Paper API: fired before a player's held slot changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {

    public PlayerItemHeldEvent(Player who, int previous, int current) {
        super(who);
    }

    public boolean isCancelled() { return false; }
}

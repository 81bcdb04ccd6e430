// Stand-in for the Paper API: fired when a player drops an item.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {

    public PlayerDropItemEvent(Player who, Item drop) {
        super(who);
    }

    public boolean isCancelled() { return false; }
}

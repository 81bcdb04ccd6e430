// Stand-in for the Paper API: fired before a player's game mode changes.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {

    public PlayerGameModeChangeEvent(Player who, GameMode mode) {
        super(who);
    }

    public boolean isCancelled() { return false; }
}

// Stand-in for the Paper API: fired before a player finishes eating or drinking an item.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player who, ItemStack item) {
        super(who);
        this.item = item;
    }

    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public boolean isCancelled() { return false; }
}

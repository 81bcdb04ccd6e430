// Stand-in for the Paper API: fired before a player swaps the items of both hands.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack main, off;

    public PlayerSwapHandItemsEvent(Player who, ItemStack mainHandItem, ItemStack offHandItem) {
        super(who);
        main = mainHandItem;
        off = offHandItem;
    }

    public ItemStack getMainHandItem() { return main; }
    public ItemStack getOffHandItem() { return off; }
    public boolean isCancelled() { return false; }
}

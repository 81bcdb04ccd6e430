// Stand-in for the Paper API: fired before a click in an inventory view takes effect.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final InventoryAction action;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
    public boolean isShiftClick() { return shift; }
    /**
     * Always false, with no setter, unlike Bukkit, where setCancelled stops the click.
     */
    public boolean isCancelled() { return false; }
}

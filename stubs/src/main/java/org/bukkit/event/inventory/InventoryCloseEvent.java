// Stand-in for the Paper API: fired when a player closes an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) { super(view); }

    public HumanEntity getPlayer() { return transaction.getPlayer(); }
}

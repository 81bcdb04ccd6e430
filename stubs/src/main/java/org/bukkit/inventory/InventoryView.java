// Stand-in for the Paper API: an open inventory screen.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}

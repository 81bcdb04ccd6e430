// Stand-in for the Paper API: an inventory.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
}

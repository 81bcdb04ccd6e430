// Stand-in for the Paper API: a human entity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.*;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    Inventory getEnderChest();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}

// Stand-in for the Paper API: kinds of inventories.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, ENDER_CHEST, SHULKER_BOX, PLAYER, CRAFTING, MERCHANT
}

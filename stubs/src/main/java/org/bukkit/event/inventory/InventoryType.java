// Stand-in for the Paper API: kinds of inventories and their default sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), ENDER_CHEST(27), SHULKER_BOX(27), PLAYER(41), CRAFTING(5), MERCHANT(3);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}

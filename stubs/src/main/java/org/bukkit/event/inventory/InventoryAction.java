// Stand-in for the Paper API: what a click in an inventory view does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, COLLECT_TO_CURSOR, UNKNOWN
}

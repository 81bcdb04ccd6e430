// Stand-in for the Paper API: a container that may still have loot to generate.
package com.destroystokyo.paper.loottable;

public interface LootableInventory {
    boolean hasLootTable();
    boolean hasBeenFilled();
}

// Stand-in for the Paper API (not served here): the block state of a container item (chest, shulker box).
package standin.item;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class ContainerState implements BlockState, InventoryHolder {
    private final Material type;
    private Inventory inventory;

    ContainerState(Material type) { this.type = type; }

    /** A deep copy of a block state; a holder's inventory is copied slot by slot. */
    static ContainerState of(BlockState from) {
        ContainerState copy = new ContainerState(from.getType());
        Map<Integer, ItemStack> items = items(from);
        if (!items.isEmpty()) items.forEach(copy.getInventory()::setItem);
        return copy;
    }

    /** Copies of the non-empty slots; an inventory nobody asked for is not made. */
    private static Map<Integer, ItemStack> items(BlockState state) {
        Inventory inv = state instanceof ContainerState c ? c.inventory : state instanceof InventoryHolder h ? h.getInventory() : null;
        Map<Integer, ItemStack> items = new TreeMap<>();
        ItemStack[] contents = inv == null ? new ItemStack[0] : inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && !contents[i].getType().isAir()) items.put(i, contents[i].clone());
        }
        return items;
    }

    public Material getType() { return type; }

    public Inventory getInventory() {
        if (inventory == null) inventory = Bukkit.createInventory(this, 27);
        return inventory;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ContainerState c && type == c.type && items(this).equals(items(c)); }

    @Override
    public int hashCode() { return Objects.hash(type, items(this)); }

    @Override
    public String toString() { return type + "" + items(this); }
}

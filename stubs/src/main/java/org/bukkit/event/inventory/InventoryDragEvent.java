// Stand-in for the Paper API: fired before a drag over slots of an inventory view takes effect.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public Set<Integer> getRawSlots() { return rawSlots; }
    public boolean isCancelled() { return false; }
}

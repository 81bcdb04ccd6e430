// Stand-in for the Paper API: an event about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.*;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView view) { transaction = view; }

    public InventoryView getView() { return transaction; }
}

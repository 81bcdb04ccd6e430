// Stand-in for the Paper API: fired before an item entity is added to its world.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemSpawnEvent extends EntityEvent implements Cancellable {

    public ItemSpawnEvent(Item item) { super(item); }

    public Item getEntity() { return (Item) entity; }
    public boolean isCancelled() { return false; }
}

// Stand-in for the Paper API: fired before a living entity picks up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        super(entity);
        this.item = item;
    }

    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
    public boolean isCancelled() { return false; }
}

// Stand-in for the Paper API: fired before a potion effect of a living entity is added, changed or removed.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
    public enum Cause { DEATH, EXPIRATION, MILK, PLUGIN }


    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action, boolean override) {
        super(entity);
    }

    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public boolean isCancelled() { return false; }
}

// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.*;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    double getHealth();
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
}

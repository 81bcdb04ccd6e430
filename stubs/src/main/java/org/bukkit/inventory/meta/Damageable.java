// Stand-in for the Paper API (not served here): damage and maximum damage of an item.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    boolean hasMaxDamage();
    int getMaxDamage();
    void setMaxDamage(Integer maxDamage);
    @Override
    Damageable clone();
}

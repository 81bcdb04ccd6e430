// Stand-in for the Paper API: the equipment of a living entity.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
}

// Stand-in for the Paper API: a player's inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    HumanEntity getHolder();
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
    ItemStack getLeggings();
    void setLeggings(ItemStack item);
    ItemStack getBoots();
    void setBoots(ItemStack item);
}

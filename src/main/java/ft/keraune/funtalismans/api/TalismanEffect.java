/*
 * Holds one potion effect a talisman grants, with the equipment slot groups and inventory flag
 * that decide where it counts. The slot list is copied on construction, so later changes to the
 * caller's list do not reach it.
 */
package ft.keraune.funtalismans.api;

import java.util.List;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

/**
 * A passive effect of a talisman: given while the talisman sits in one of its equipment slot
 * groups, or anywhere in the storage inventory when the inventory slot is set.
 */
public class TalismanEffect {
    private final PotionEffectType type;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;
    private final List<EquipmentSlotGroup> slots;
    private final boolean inventorySlot;

    public TalismanEffect(PotionEffectType type, int amplifier, boolean ambient, boolean particles, boolean icon,
                          List<EquipmentSlotGroup> slots, boolean inventorySlot) {
        this.type = type;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
        // List.copyOf throws NullPointerException on a null list or a null element, so callers
        // must pass a fully resolved list.
        this.slots = List.copyOf(slots);
        this.inventorySlot = inventorySlot;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }

    public List<EquipmentSlotGroup> getSlots() {
        return slots;
    }

    public boolean isInventorySlot() {
        return inventorySlot;
    }

    /**
     * Returns true as soon as any group's test accepts the slot. With an empty slot list it
     * returns false for every slot.
     */
    public boolean appliesToEquipmentSlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup group : slots) {
            if (group.test(slot)) {
                return true;
            }
        }
        return false;
    }
}

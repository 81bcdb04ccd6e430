// Stand-in for the Paper API (not served here): named groups of equipment slots.
package org.bukkit.inventory;

import java.util.Set;
import java.util.function.Predicate;

public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", EquipmentSlot.values()),
            MAINHAND = new EquipmentSlotGroup("mainhand", EquipmentSlot.HAND),
            OFFHAND = new EquipmentSlotGroup("offhand", EquipmentSlot.OFF_HAND),
            HAND = new EquipmentSlotGroup("hand", EquipmentSlot.HAND, EquipmentSlot.OFF_HAND),
            FEET = new EquipmentSlotGroup("feet", EquipmentSlot.FEET),
            LEGS = new EquipmentSlotGroup("legs", EquipmentSlot.LEGS),
            CHEST = new EquipmentSlotGroup("chest", EquipmentSlot.CHEST),
            HEAD = new EquipmentSlotGroup("head", EquipmentSlot.HEAD),
            ARMOR = new EquipmentSlotGroup("armor", EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                    EquipmentSlot.HEAD, EquipmentSlot.BODY);

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, EquipmentSlot... slots) {
        this.name = name;
        this.slots = Set.of(slots);
    }

    /**
     * A null slot throws NullPointerException here, as Set.of rejects null lookups, whereas
     * Bukkit's single-slot groups answer false and ANY answers true.
     */
    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }

    @Override
    public String toString() { return name; }
}

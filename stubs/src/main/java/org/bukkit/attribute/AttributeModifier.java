// Stand-in for the Paper API (not served here): a change to an attribute while an item sits in a slot group.
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements Keyed {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    /**
     * Takes a null operation without a check, while Bukkit rejects it with an
     * IllegalArgumentException.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slot; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && key.equals(m.key) && Double.compare(amount, m.amount) == 0
                && operation == m.operation && slot == m.slot;
    }

    @Override
    public int hashCode() { return Objects.hash(key, amount, operation, slot); }

    @Override
    public String toString() { return "AttributeModifier{" + key + ", " + amount + ", " + operation + ", " + slot + "}"; }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}

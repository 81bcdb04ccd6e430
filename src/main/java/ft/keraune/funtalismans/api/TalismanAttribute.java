/*
 * Holds one attribute modifier from a talisman's attributes list. TalismanLoader resolves the type
 * from the attribute registry and uses ADD_NUMBER when no operation is given. The slot group comes
 * from SlotMapper.mapGroup, which receives null when the entry has no slot.
 */
package ft.keraune.funtalismans.api;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

public class TalismanAttribute {
    private final Attribute type;
    private final double amount;
    private final AttributeModifier.Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public TalismanAttribute(Attribute type, double amount, AttributeModifier.Operation operation, EquipmentSlotGroup slotGroup) {
        this.type = type;
        this.amount = amount;
        this.operation = operation;
        this.slotGroup = slotGroup;
    }

    public Attribute getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public AttributeModifier.Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slotGroup;
    }
}

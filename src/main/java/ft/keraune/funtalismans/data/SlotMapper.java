/*
 * Maps free-form slot names from config to Bukkit equipment slot groups, comparing them only after
 * normalize has trimmed them, lower-cased them and removed hyphens and underscores.
 */
package ft.keraune.funtalismans.data;

import java.util.Locale;

import org.bukkit.inventory.EquipmentSlotGroup;

public class SlotMapper {

    /**
     * Null and unrecognised names both give ANY. For example, "Main-Hand" normalizes to mainhand
     * and gives MAINHAND, while "hands" gives HAND.
     */
    public static EquipmentSlotGroup mapGroup(String raw) {
        if (raw == null) {
            return EquipmentSlotGroup.ANY;
        }

        String slot = normalize(raw);
        return switch (slot) {
            case "head" -> EquipmentSlotGroup.HEAD;
            case "chest" -> EquipmentSlotGroup.CHEST;
            case "legs" -> EquipmentSlotGroup.LEGS;
            case "feet" -> EquipmentSlotGroup.FEET;
            case "hand", "mainhand" -> EquipmentSlotGroup.MAINHAND;
            case "offhand" -> EquipmentSlotGroup.OFFHAND;
            case "hands" -> EquipmentSlotGroup.HAND;
            case "armor" -> EquipmentSlotGroup.ARMOR;
            case "any" -> EquipmentSlotGroup.ANY;
            default -> EquipmentSlotGroup.ANY;
        };
    }

    public static boolean isInventorySlot(String raw) {
        return "inventory".equals(normalize(raw));
    }

    /**
     * Null becomes an empty string, which matches none of the named cases.
     */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "");
    }
}

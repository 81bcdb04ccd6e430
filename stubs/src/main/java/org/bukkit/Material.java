// Stand-in for the Paper API (not served here): the item and block types the plug-in and its tests use.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.translation.Translatable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public enum Material implements Translatable {
    AIR(true, 64, 0), STONE(true, 64, 0), CHEST(true, 64, 0), SHULKER_BOX(true, 1, 0), BUNDLE(false, 1, 0),
    PLAYER_HEAD(true, 64, 0), DIAMOND_SWORD(false, 1, 1561), NETHERITE_SWORD(false, 1, 2031), IRON_SWORD(false, 1, 250),
    DIAMOND_HELMET(false, 1, 363), DIAMOND_CHESTPLATE(false, 1, 528), DIAMOND_LEGGINGS(false, 1, 495),
    DIAMOND_BOOTS(false, 1, 429), NETHERITE_HELMET(false, 1, 407), LEATHER_HELMET(false, 1, 55),
    LEATHER_CHESTPLATE(false, 1, 80), LEATHER_BOOTS(false, 1, 65), ELYTRA(false, 1, 432), TOTEM_OF_UNDYING(false, 1, 0),
    NETHER_STAR, HEART_OF_THE_SEA, AMETHYST_SHARD, ECHO_SHARD, ENDER_EYE, BLAZE_POWDER, GOAT_HORN(false, 1, 0),
    FIREWORK_ROCKET, WRITTEN_BOOK(false, 16, 0), MILK_BUCKET(false, 1, 0), APPLE, PAPER, ITEM_FRAME,
    ARMOR_STAND(false, 16, 0);

    private static final List<String> PIECES = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private final boolean block;
    private final int maxStack;
    private final short maxDurability;

    Material() { this(false, 64, 0); }

    Material(boolean block, int maxStack, int maxDurability) {
        this.block = block;
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
    }

    /** Case-insensitive name, "minecraft:" allowed; null when unknown. */
    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, which strips non-word characters, other characters are kept, so
            // "stone!" gives null here where Bukkit finds STONE.
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return maxDurability; }
    public String translationKey() { return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT); }

    /** Vanilla base modifiers: swords in the main hand, armour pieces in their own slot. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> out = ImmutableMultimap.builder();
        String n = name();
        String tier = n.substring(0, Math.max(0, n.indexOf('_')));
        String piece = n.substring(n.indexOf('_') + 1);
        int i = PIECES.indexOf(piece);
        if (piece.equals("SWORD")) {
            EquipmentSlotGroup g = EquipmentSlotGroup.MAINHAND;
            add(out, slot, g, Attribute.ATTACK_DAMAGE, "base_attack_damage", tier.equals("IRON") ? 5 : tier.equals("DIAMOND") ? 6 : 7);
            add(out, slot, g, Attribute.ATTACK_SPEED, "base_attack_speed", -2.4);
        } else if (i >= 0) {
            EquipmentSlotGroup g = List.of(EquipmentSlotGroup.HEAD, EquipmentSlotGroup.CHEST, EquipmentSlotGroup.LEGS,
                    EquipmentSlotGroup.FEET).get(i);
            String key = "armor." + piece.toLowerCase(Locale.ROOT);
            boolean leather = tier.equals("LEATHER");
            add(out, slot, g, Attribute.ARMOR, key, (leather ? new int[] {1, 3, 2, 1} : new int[] {3, 8, 6, 3})[i]);
            if (!leather) {
                add(out, slot, g, Attribute.ARMOR_TOUGHNESS, key, tier.equals("DIAMOND") ? 2 : 3);
            }
            if (tier.equals("NETHERITE")) {
                add(out, slot, g, Attribute.KNOCKBACK_RESISTANCE, key, 0.1);
            }
        }
        return out.build();
    }

    private static void add(ImmutableMultimap.Builder<Attribute, AttributeModifier> out, EquipmentSlot slot,
                            EquipmentSlotGroup group, Attribute attribute, String key, double amount) {
        if (group.test(slot)) {
            out.put(attribute, new AttributeModifier(NamespacedKey.minecraft(key), amount,
                    AttributeModifier.Operation.ADD_NUMBER, group));
        }
    }
}

/*
 * Turns a talisman's effects block into a list of potion-based TalismanEffect entries. parse reads
 * block-level defaults for ambient, particles, icon and slot once, then walks each entry under
 * "list", where an entry's own keys override those defaults. parseSlots splits raw slot names
 * through SlotMapper into equipment slot groups plus a flag for the inventory slot.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

public class EffectParser {

    /**
     * Returns an empty mutable list when there is no "list" key. effectsBlock is dereferenced
     * directly, so it must not be null. id appears only in warning messages.
     */
    public static List<TalismanEffect> parse(FunTalismans plugin, Config effectsBlock, String id) {
        List<TalismanEffect> effects = new ArrayList<>();
        if (!effectsBlock.hasPath("list")) {
            return effects;
        }

        // The defaults differ: ambient and icon are true when the key is absent, while particles
        // is false.
        boolean globalAmbient = !effectsBlock.hasPath("ambient") || effectsBlock.getBoolean("ambient");
        boolean globalParticles = effectsBlock.hasPath("particles") && effectsBlock.getBoolean("particles");
        boolean globalIcon = !effectsBlock.hasPath("icon") || effectsBlock.getBoolean("icon");
        // Parsed once and shared by every entry that has no slot key of its own. An absent key
        // means no equipment slots and no inventory flag.
        ParsedEffectSlots globalSlots = parseSlots(effectsBlock, "slot");

        for (Config effectConfig : effectsBlock.getConfigList("list")) {
            // A failure inside one entry, such as a missing type key or a wrongly typed value,
            // logs a warning and skips only that entry.
            try {
                // The name is lower-cased and looked up in the minecraft namespace, so "SPEED"
                // becomes minecraft:speed. A name that the registry does not know is skipped
                // without any warning.
                String typeName = effectConfig.getString("type").toLowerCase(Locale.ROOT);
                PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(typeName));
                if (type == null) {
                    continue;
                }

                int amplifier = effectConfig.hasPath("amplifier") ? effectConfig.getInt("amplifier") : 0;
                boolean ambient = effectConfig.hasPath("ambient") ? effectConfig.getBoolean("ambient") : globalAmbient;
                boolean particles = effectConfig.hasPath("particles") ? effectConfig.getBoolean("particles") : globalParticles;
                boolean icon = effectConfig.hasPath("icon") ? effectConfig.getBoolean("icon") : globalIcon;
                ParsedEffectSlots slots = effectConfig.hasPath("slot") ? parseSlots(effectConfig, "slot") : globalSlots;

                // A negative amplifier is clamped to 0, so -2 becomes 0.
                effects.add(new TalismanEffect(type, Math.max(0, amplifier), ambient, particles, icon, slots.equipmentSlots(), slots.inventorySlot()));
            } catch (Exception ex) {
                plugin.getLogger().warning("Error parsing passive effect in talisman " + id + ": " + ex.getMessage());
            }
        }

        return effects;
    }

    /**
     * Accepts either a single string or a list of strings. A value that can be read as neither
     * yields no slots instead of throwing.
     */
    private static ParsedEffectSlots parseSlots(Config effectConfig, String path) {
        if (effectConfig == null || !effectConfig.hasPath(path)) {
            return new ParsedEffectSlots(List.of(), false);
        }

        List<String> rawSlots = new ArrayList<>();
        try {
            if (effectConfig.getValue(path).valueType() == ConfigValueType.LIST) {
                rawSlots.addAll(effectConfig.getStringList(path));
            } else {
                rawSlots.add(effectConfig.getString(path));
            }
        } catch (Exception ignored) {
            return new ParsedEffectSlots(List.of(), false);
        }

        List<EquipmentSlotGroup> equipmentSlots = new ArrayList<>();
        boolean inventorySlot = false;
        // A name that normalizes to "inventory" only sets the flag. Every other name becomes a
        // group, with unknown names mapped to ANY, and duplicates are kept in the list.
        for (String rawSlot : rawSlots) {
            if (SlotMapper.isInventorySlot(rawSlot)) {
                inventorySlot = true;
            } else {
                equipmentSlots.add(SlotMapper.mapGroup(rawSlot));
            }
        }
        return new ParsedEffectSlots(equipmentSlots, inventorySlot);
    }

    private record ParsedEffectSlots(List<EquipmentSlotGroup> equipmentSlots, boolean inventorySlot) {}
}

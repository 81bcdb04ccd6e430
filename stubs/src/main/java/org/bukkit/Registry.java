// Stand-in for the Paper API (not served here): lookup tables of keyed game values.
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;
import standin.item.KeyedRegistry;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = new KeyedRegistry<>(Attribute.class);
    Registry<Enchantment> ENCHANTMENT = new KeyedRegistry<>(Enchantment.class);
    Registry<MusicInstrument> INSTRUMENT = new KeyedRegistry<>(MusicInstrument.class);
    Registry<PotionEffectType> POTION_EFFECT_TYPE = new KeyedRegistry<>(PotionEffectType.class);
    Registry<TrimMaterial> TRIM_MATERIAL = new KeyedRegistry<>(TrimMaterial.class);
    Registry<TrimPattern> TRIM_PATTERN = new KeyedRegistry<>(TrimPattern.class);

    T get(NamespacedKey key);
}

// Stand-in for the Paper API (not served here): enchantments.
package org.bukkit.enchantments;

import standin.item.KeyedValue;

public class Enchantment extends KeyedValue {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness"), PROTECTION = new Enchantment("protection"),
            UNBREAKING = new Enchantment("unbreaking"), MENDING = new Enchantment("mending"),
            LOOTING = new Enchantment("looting"), FORTUNE = new Enchantment("fortune"),
            EFFICIENCY = new Enchantment("efficiency"), POWER = new Enchantment("power");

    private Enchantment(String key) { super(key); }
}

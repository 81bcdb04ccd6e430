// Stand-in for the Paper API (not served here): potion effect types.
package org.bukkit.potion;

import standin.item.KeyedValue;

public class PotionEffectType extends KeyedValue {
    /**
     * Only sixteen types exist here; Paper also has poison, wither and others.
     */
    public static final PotionEffectType SPEED = of("speed"), SLOWNESS = of("slowness"), HASTE = of("haste"),
            STRENGTH = of("strength"), JUMP_BOOST = of("jump_boost"), REGENERATION = of("regeneration"),
            RESISTANCE = of("resistance"), FIRE_RESISTANCE = of("fire_resistance"), WATER_BREATHING = of("water_breathing"),
            INVISIBILITY = of("invisibility"), NIGHT_VISION = of("night_vision"), ABSORPTION = of("absorption"),
            LUCK = of("luck"), HEALTH_BOOST = of("health_boost"), SATURATION = of("saturation"), GLOWING = of("glowing");

    private PotionEffectType(String key) { super(key); }

    private static PotionEffectType of(String key) { return new PotionEffectType(key); }
}

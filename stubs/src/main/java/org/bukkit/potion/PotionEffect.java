// Stand-in for the Paper API (not served here): a potion effect with its duration and flags.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * A null type is accepted here, unlike Paper, whose constructor throws
     * IllegalArgumentException.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && type == e.type && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles && icon == e.icon;
    }

    @Override
    public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }

    @Override
    public String toString() { return type + " x" + amplifier + " " + (isInfinite() ? "infinite" : duration + "t"); }
}

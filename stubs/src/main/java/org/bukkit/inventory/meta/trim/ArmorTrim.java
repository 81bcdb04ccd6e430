// Stand-in for the Paper API (not served here): the trim on an armour piece.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        if (material == null || pattern == null) throw new IllegalArgumentException("A trim needs a material and a pattern");
        this.material = material;
        this.pattern = pattern;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ArmorTrim t && material == t.material && pattern == t.pattern; }

    @Override
    public int hashCode() { return Objects.hash(material, pattern); }
}

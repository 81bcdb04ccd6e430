// Stand-in for the Paper API (not served here): the constants of the keyed interfaces (attributes, trims).
package standin.item;

import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

public final class Ref extends KeyedValue implements Attribute, TrimMaterial, TrimPattern {
    public Ref(String key) { super(key); }
}

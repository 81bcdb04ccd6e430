// Stand-in for the Paper API (not served here): base of the keyed constants (effects, enchantments, instruments).
package standin.item;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class KeyedValue implements Keyed {
    private final NamespacedKey key;

    protected KeyedValue(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}

// Stand-in for the Paper API (not served here): a registry of the public constants of a keyed type.
package standin.item;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class KeyedRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    public KeyedRegistry(Class<T> type) {
        try {
            // Only the type's public fields of exactly that type become entries, unlike Paper's
            // server-filled registries.
            for (Field field : type.getFields()) {
                if (field.getType() == type) {
                    T value = type.cast(field.get(null));
                    entries.put(value.getKey(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public T get(NamespacedKey key) { return entries.get(key); }
    public Iterator<T> iterator() { return entries.values().iterator(); }
}

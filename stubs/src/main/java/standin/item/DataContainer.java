// Stand-in for the Paper API (not served here): the in-memory persistent data container.
package standin.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    /**
     * A null value is accepted here, where Paper rejects it with IllegalArgumentException.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }

    /** Null when absent or stored with another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // Paper throws IllegalArgumentException instead of returning null when the stored value
        // does not fit the type.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return new HashSet<>(values.keySet()); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        Map<NamespacedKey, Object> target = ((DataContainer) other).values;
        if (replace) {
            target.putAll(values);
        } else {
            values.forEach(target::putIfAbsent);
        }
    }

    public PersistentDataAdapterContext getAdapterContext() { return DataContainer::new; }
    public boolean isEmpty() { return values.isEmpty(); }

    DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof DataContainer c && values.equals(c.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}

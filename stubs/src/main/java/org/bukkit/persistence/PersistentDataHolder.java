// Stand-in for the Paper API (not served here): anything that carries a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}

// Stand-in for the Paper API (not served here): makes new, empty persistent data containers.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}

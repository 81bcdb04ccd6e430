// Stand-in for the Paper API (not served here): something named by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}

// Stand-in for the Paper API (not served here): a namespace:key pair.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // There is no length limit here; Bukkit also rejects a key whose full text reaches 256
        // characters.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** No namespace means minecraft; null when invalid. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        try {
            return new NamespacedKey(colon <= 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}

// Stand-in for WorldGuard 7's ProtectedRegion.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ProtectedRegion {
    private final String id;
    private int priority;
    private final Map<Flag<?>, Object> flags = new HashMap<>();

    /**
     * Any id is accepted here, unlike WorldGuard, which throws IllegalArgumentException for an
     * invalid id.
     */
    ProtectedRegion(String id) { this.id = id.toLowerCase(Locale.ROOT); }
    public String getId() { return id; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public <T extends Flag<V>, V> void setFlag(T flag, V val) {
        if (val == null) flags.remove(flag);
        else flags.put(flag, val);
    }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) { return (V) flags.get(flag); }

    public abstract boolean contains(BlockVector3 pt);
}

// Stand-in for WorldGuard 7's FlagRegistry (names ignore case).
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new HashMap<>();

    public void register(Flag<?> flag) throws FlagConflictException {
        // Accepts flags at any time, unlike WorldGuard, which refuses new flags once it has
        // loaded.
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
            throw new FlagConflictException(flag.getName());
        }
    }

    public Flag<?> get(String name) { return flags.get(name.toLowerCase(Locale.ROOT)); }
}

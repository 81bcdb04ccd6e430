/*
 * Wraps WorldGuard for the rules: region membership at a location and the state of the two custom
 * flags, one per TalismanAction. registerFlags runs early to add the flags to WorldGuard's
 * registry. The constructor later looks them up and keeps them in a Bridge, which exists only when
 * the config switch is on and the needed plug-ins are enabled. Each query goes through the Bridge
 * when present and otherwise answers UNSET or false.
 */
package ft.keraune.funtalismans.rules;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import ft.keraune.funtalismans.FunTalismans;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Region queries and the plug-in's custom state flags (funtalismans-use, funtalismans-passive).
 * Unavailable, and every flag UNSET, when rules.worldguard is off or WorldGuard / WorldEdit are
 * missing or disabled.
 */
public final class WorldGuardHook {

    public enum FlagState {
        ALLOW,
        DENY,
        UNSET
    }

    private static final Map<TalismanAction, String> FLAG_NAMES = Map.of(
            TalismanAction.USE, "funtalismans-use",
            TalismanAction.PASSIVE, "funtalismans-passive");

    /** Null when unavailable; only created, and so only loaded, when WorldGuard is present. */
    private final Bridge bridge;

    public WorldGuardHook(FunTalismans plugin) {
        Bridge ready = null;
        // FastAsyncWorldEdit is accepted in place of WorldEdit, and the config switch is read anew
        // from config.conf on each construction.
        if (RulesServiceUtil.isWorldGuardEnabled(plugin) && isEnabled(plugin, "WorldGuard")
                && (isEnabled(plugin, "WorldEdit") || isEnabled(plugin, "FastAsyncWorldEdit"))) {
            try {
                // LinkageError covers classes that fail to load, and a flag name held by another
                // plug-in as a non-state flag makes the cast in Bridge throw; either way the hook
                // stays unavailable and the error is logged rather than rethrown.
                ready = new Bridge();
            } catch (Exception | LinkageError ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not set up the WorldGuard integration", ex);
            }
        }
        this.bridge = ready;
    }

    /**
     * Called from onLoad, before WorldGuard locks its flag registry.
     */
    public static void registerFlags(FunTalismans plugin) {
        Bridge.registerFlags(plugin);
    }

    private static boolean isEnabled(FunTalismans plugin, String name) {
        Plugin found = plugin.getServer().getPluginManager().getPlugin(name);
        // An installed but disabled plug-in counts as absent.
        return found != null && found.isEnabled();
    }

    public boolean isAvailable() {
        return bridge != null;
    }

    public FlagState queryCustomFlag(Location location, TalismanAction action) {
        return bridge == null ? FlagState.UNSET : bridge.queryCustomFlag(location, action);
    }

    public boolean isInRegion(Location location, String regionId) {
        return bridge != null && bridge.isInRegion(location, regionId);
    }

    /**
     * Every use of the WorldGuard and WorldEdit types is kept in this class, so that this hook
     * loads, and reports itself unavailable, on a server without them.
     */
    private static final class Bridge {
        private final Map<TalismanAction, StateFlag> flags = new EnumMap<>(TalismanAction.class);

        Bridge() {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            for (Map.Entry<TalismanAction, String> entry : FLAG_NAMES.entrySet()) {
                // A flag missing from the registry, for example after a failed registration, is
                // left out of the map and its queries answer UNSET.
                Flag<?> flag = registry.get(entry.getValue());
                if (flag != null) {
                    flags.put(entry.getKey(), (StateFlag) flag);
                }
            }
        }

        static void registerFlags(FunTalismans plugin) {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            for (String name : FLAG_NAMES.values()) {
                try {
                    // Each flag is registered with false as its default; a failure is logged and
                    // the other flag is still tried.
                    registry.register(new StateFlag(name, false));
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not register the WorldGuard flag " + name + ": " + ex.getMessage());
                }
            }
        }

        FlagState queryCustomFlag(Location location, TalismanAction action) {
            StateFlag flag = flags.get(action);
            if (flag == null) {
                return FlagState.UNSET;
            }
            // The null subject asks for the flag's value at the location without regard to any
            // player; null means no applicable region sets it.
            StateFlag.State state = regionsAt(location).queryState(null, flag);
            if (state == null) {
                return FlagState.UNSET;
            }
            return state == StateFlag.State.ALLOW ? FlagState.ALLOW : FlagState.DENY;
        }

        boolean isInRegion(Location location, String regionId) {
            for (ProtectedRegion region : regionsAt(location)) {
                // Region ids are matched ignoring case.
                if (region.getId().equalsIgnoreCase(regionId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A new region query is built on each call.
         */
        private static ApplicableRegionSet regionsAt(Location location) {
            return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                    .getApplicableRegions(BukkitAdapter.adapt(location));
        }
    }
}

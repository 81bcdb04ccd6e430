/*
 * Decides whether talisman actions are permitted for a player by combining global config checks,
 * WorldGuard custom flags and per-talisman rule trees. reload rebuilds the RuleServices and global
 * settings that every check reads, so both fields change together. It reports WorldGuard status
 * only when the config enables it.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.utils.ConsoleLog;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class RulesService {

    private final FunTalismans plugin;
    /**
     * Replaced on each reload; a caller that kept an earlier services() result still holds the
     * previous instance.
     */
    private RuleServices services;
    private GlobalRulesSettings global;

    public RulesService(FunTalismans plugin) {
        this.plugin = plugin;
        reload(false);
    }

    public void reload() {
        reload(false);
    }

    /**
     * reloadReport only picks the log line used when WorldGuard is available; when it is not, the
     * same diagnostic runs either way.
     */
    public void reload(boolean reloadReport) {
        this.services = new RuleServices(plugin);
        this.global = RulesServiceUtil.loadGlobal(plugin);

        if (!global.worldGuardEnabled()) {
            return;
        }

        if (services.worldGuard().isAvailable()) {
            if (reloadReport) {
                ConsoleLog.reloadWorldGuard();
            } else {
                ConsoleLog.worldGuardInitialized();
            }
            return;
        }

        logWorldGuardUnavailableReason();
    }

    /**
     * Checks go from most basic to most specific and stop at the first match, so only one warning
     * is logged; WorldEdit falls back to FastAsyncWorldEdit when the former isn't found.
     */
    private void logWorldGuardUnavailableReason() {
        Plugin worldGuard = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
        Plugin worldEdit = plugin.getServer().getPluginManager().getPlugin("WorldEdit");
        if (worldEdit == null) {
            worldEdit = plugin.getServer().getPluginManager().getPlugin("FastAsyncWorldEdit");
        }

        if (worldGuard == null) {
            plugin.getLogger().warning("WorldGuard integration is enabled in config, but WorldGuard is not installed. Region rules and custom flags will be ignored.");
            return;
        }

        if (!worldGuard.isEnabled()) {
            plugin.getLogger().warning("WorldGuard is installed but is not enabled. Check the plugin load order and WorldGuard startup errors. Region rules and custom flags will be ignored.");
            return;
        }

        if (worldEdit == null) {
            plugin.getLogger().warning("WorldGuard is enabled, but WorldEdit/FastAsyncWorldEdit could not be resolved. Region rules and custom flags will be ignored.");
            return;
        }

        if (!worldEdit.isEnabled()) {
            plugin.getLogger().warning("WorldEdit/FastAsyncWorldEdit is installed but is not enabled. Region rules and custom flags will be ignored.");
            return;
        }

        plugin.getLogger().warning("WorldGuard and WorldEdit are enabled, but the integration could not be initialized. Review the preceding exception for the exact cause. Region rules and custom flags will be ignored.");
    }

    public boolean isGloballyAllowed(Player player) {
        return isActionAllowed(player, TalismanAction.USE);
    }

    /**
     * A null player is allowed, and a null action counts as USE. The global check runs first;
     * after that only an explicit DENY flag blocks, and any other flag state passes.
     */
    public boolean isActionAllowed(Player player, TalismanAction action) {
        if (player == null) return true;
        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        if (!RulesServiceUtil.checkGlobal(player, global, services)) return false;
        return getCustomFlagState(player, checkedAction) != WorldGuardHook.FlagState.DENY;
    }

    /**
     * Reports only the flag part of isActionAllowed, letting a caller tell a WorldGuard block
     * apart from a global one.
     */
    public boolean isBlockedByWorldGuardFlag(Player player, TalismanAction action) {
        if (player == null) return false;
        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        return getCustomFlagState(player, checkedAction) == WorldGuardHook.FlagState.DENY;
    }

    public String getWorldGuardMessageKey(TalismanAction action) {
        if (action == null) {
            return "worldguard.blockedUse";
        }

        return switch (action) {
            case PASSIVE -> "worldguard.blockedPassive";
            case USE -> "worldguard.blockedUse";
        };
    }

    /**
     * Missing services yield UNSET, which neither check treats as a block.
     */
    private WorldGuardHook.FlagState getCustomFlagState(Player player, TalismanAction action) {
        if (services == null || services.worldGuard() == null) {
            return WorldGuardHook.FlagState.UNSET;
        }

        return services.worldGuard().queryCustomFlag(player.getLocation(), action);
    }

    public DenyActions globalDeny() {
        return global.denyActions();
    }

    public RuleServices services() {
        return services;
    }

    /**
     * A talisman without rules or without a rule root is allowed; otherwise the root rule is
     * tested with this player and null as the second RuleContext argument.
     */
    public boolean isTalismanAllowed(Player player, Talisman talisman) {
        if (talisman == null) return true;

        if (talisman.getRules() == null || talisman.getRules().root() == null) {
            return true;
        }

        return talisman.getRules().root().test(services, new RuleContext(player, null));
    }

    /**
     * Returns null, not an empty value, when the talisman or its rules are missing.
     */
    public DenyActions talismanDeny(Talisman talisman) {
        if (talisman == null || talisman.getRules() == null) return null;
        return talisman.getRules().denyActions();
    }
}

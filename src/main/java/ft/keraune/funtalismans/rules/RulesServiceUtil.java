/*
 * Turns a rules config block into an AllNode over up to three leaves, in the order gamemode, if,
 * region, plus the set of actions the block denies. It also tests the global root against a
 * player. loadGlobal reads the rules block of config.conf, treats an absent file or block as
 * empty, and pairs the result with the WorldGuard switch.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.rules.nodes.AllNode;
import ft.keraune.funtalismans.rules.nodes.GamemodeNode;
import ft.keraune.funtalismans.rules.nodes.IfNode;
import ft.keraune.funtalismans.rules.nodes.RegionNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Parses rules blocks, the global one in config.conf and each talisman's, with one parser:
 * gamemode, if and region become leaves that must all pass.
 */
public final class RulesServiceUtil {

    private RulesServiceUtil() {
    }

    public static GlobalRulesSettings loadGlobal(FunTalismans plugin) {
        Config config = plugin.getConfigHandler().getConfig("config.conf");
        Config block = config != null && config.hasPath("rules") ? config.getConfig("rules") : ConfigFactory.empty();
        TalismanRules rules;
        try {
            rules = parse(block);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Ignoring the rules block of config.conf: " + ex.getMessage());
            // A block that fails to parse acts as an empty one: no condition and every action
            // denied.
            rules = new TalismanRules(null, new DenyActions(Set.of(TalismanAction.values())));
        }
        return new GlobalRulesSettings(isWorldGuardEnabled(plugin), rules.root(), rules.denyActions());
    }

    /**
     * WorldGuard is on unless rules.worldguard = false in config.conf; a value that is no boolean
     * leaves it on, as ConfigManager falls back on its defaults.
     */
    public static boolean isWorldGuardEnabled(FunTalismans plugin) {
        Config config = plugin.getConfigHandler().getConfig("config.conf");
        try {
            return config == null || !config.hasPath("rules.worldguard") || config.getBoolean("rules.worldguard");
        } catch (ConfigException ex) {
            return true;
        }
    }

    public static boolean checkGlobal(Player player, GlobalRulesSettings global, RuleServices services) {
        // A null root, from a block without leaves, lets every player pass; the global check has
        // no target.
        return global.root() == null || global.root().test(services, new RuleContext(player, null));
    }

    /**
     * The root is null when the block has no leaf.
     */
    public static TalismanRules parse(Config block) {
        List<RuleNode> leaves = new ArrayList<>();
        if (block.hasPath("gamemode")) {
            leaves.add(new GamemodeNode(block.getString("gamemode")));
        }
        if (block.hasPath("if")) {
            leaves.add(new IfNode(block.getString("if")));
        }
        if (block.hasPath("region")) {
            leaves.add(new RegionNode(block.getString("region")));
        }

        // With no deny key every action is denied; deny = [] denies none.
        Set<TalismanAction> deny = EnumSet.allOf(TalismanAction.class);
        if (block.hasPath("deny")) {
            deny = EnumSet.noneOf(TalismanAction.class);
            for (String action : block.getStringList("deny")) {
                // Names are trimmed and case-insensitive, so " Use " is USE; an unknown name
                // throws IllegalArgumentException, which loadGlobal catches as a RuntimeException.
                deny.add(TalismanAction.valueOf(action.trim().toUpperCase(Locale.ROOT)));
            }
        }
        // Set.copyOf makes the denied set unmodifiable.
        return new TalismanRules(leaves.isEmpty() ? null : new AllNode(leaves), new DenyActions(Set.copyOf(deny)));
    }
}

package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;
import ft.keraune.funtalismans.rules.WorldGuardHook;

/**
 * Leaf: passes when the player stands in the WorldGuard region, and always when WorldGuard is
 * unavailable.
 */
public final class RegionNode implements RuleNode {

    private final String regionId;

    public RegionNode(String regionId) {
        this.regionId = regionId;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        WorldGuardHook worldGuard = services.worldGuard();
        return !worldGuard.isAvailable() || worldGuard.isInRegion(ctx.player().getLocation(), regionId);
    }
}

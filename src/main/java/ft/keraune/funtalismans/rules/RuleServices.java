/*
 * Holds the WorldGuard hook and placeholder resolver that rule nodes query; both are created once
 * in the constructor, so an instance reflects only the integrations present at that moment.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;

/**
 * The integrations that rules consult, detected anew on each reload.
 */
public final class RuleServices {

    private final WorldGuardHook worldGuard;
    private final PlaceholderResolver placeholders;

    public RuleServices(FunTalismans plugin) {
        this.worldGuard = new WorldGuardHook(plugin);
        this.placeholders = new PlaceholderResolver(plugin);
    }

    public WorldGuardHook worldGuard() {
        return worldGuard;
    }

    public PlaceholderResolver placeholders() {
        return placeholders;
    }
}

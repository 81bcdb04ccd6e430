package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.Locale;

import org.bukkit.GameMode;

/**
 * Leaf: passes when the player's current {@link GameMode} matches the expected
 * mode. Unknown or missing gamemode names are treated as "no gate" (always pass).
 */
public final class GamemodeNode implements RuleNode {

    private final GameMode expected;

    public GamemodeNode(String gm) {
        GameMode parsed;
        try {
            // Upper-casing with Locale.ROOT lets "survival" or "Survival" match the enum constant
            // and avoids locale-specific case rules.
            parsed = gm == null ? null : GameMode.valueOf(gm.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            // An unrecognised name leaves expected null instead of failing construction.
            parsed = null;
        }
        this.expected = parsed;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // A null expected mode means no gate, so every player passes.
        if (expected == null) {
            return true;
        }
        return ctx.player().getGameMode() == expected;
    }
}

/*
 * Who a rule is tested for; target is null for the global check.
 */
package ft.keraune.funtalismans.rules;

import org.bukkit.entity.Player;

public record RuleContext(Player player, Player target) {
}

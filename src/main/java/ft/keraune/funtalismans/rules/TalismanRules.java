/*
 * A parsed rules block: its condition root, null when none, and denied actions.
 */
package ft.keraune.funtalismans.rules;

public record TalismanRules(RuleNode root, DenyActions denyActions) {
}

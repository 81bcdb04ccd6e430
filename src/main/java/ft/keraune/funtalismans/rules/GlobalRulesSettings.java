/*
 * Global rules as loaded: WorldGuard switch, condition root, denied actions.
 */
package ft.keraune.funtalismans.rules;

public record GlobalRulesSettings(boolean worldGuardEnabled, RuleNode root, DenyActions denyActions) {
}

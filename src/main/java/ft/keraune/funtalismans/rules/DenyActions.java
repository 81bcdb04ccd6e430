package ft.keraune.funtalismans.rules;

import java.util.Set;

/**
 * The actions listed under deny = [use, passive] of a rules block, all of them when absent.
 */
public record DenyActions(Set<TalismanAction> actions) {
}

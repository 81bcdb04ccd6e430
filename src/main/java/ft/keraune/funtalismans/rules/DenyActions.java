package ft.keraune.funtalismans.rules;

import java.util.Set;

/**
 * The actions that a failing rule denies: deny = [use, passive], all of them when absent.
 */
public record DenyActions(Set<TalismanAction> actions) {
}

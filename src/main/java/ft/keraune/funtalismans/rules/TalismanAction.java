package ft.keraune.funtalismans.rules;

/**
 * What a rule or a WorldGuard flag may deny: using a talisman, or its passive effects.
 */
public enum TalismanAction {
    USE,
    PASSIVE
}

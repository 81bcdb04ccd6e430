/*
 * One condition of a rules tree, tested against integrations and context.
 */
package ft.keraune.funtalismans.rules;

public interface RuleNode {
    boolean test(RuleServices services, RuleContext ctx);
}

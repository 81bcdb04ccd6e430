package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.IfExpressionEvaluator;
import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

/**
 * Leaf: passes when the placeholder expression holds for the context's player and target.
 */
public final class IfNode implements RuleNode {

    private final String expression;

    public IfNode(String expression) {
        this.expression = expression;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        return IfExpressionEvaluator.eval(services, ctx.player(), ctx.target(), expression);
    }
}

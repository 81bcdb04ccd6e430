/*
 * Combines rule nodes with logical AND. The children are copied once, so later changes to the
 * caller's list have no effect. Testing stops at the first child that fails, and an empty list
 * passes.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.List;

/**
 * Passes when every child passes.
 */
public final class AllNode implements RuleNode {

    private final List<RuleNode> children;

    public AllNode(List<RuleNode> children) {
        this.children = List.copyOf(children);
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        for (RuleNode child : children) {
            if (!child.test(services, ctx)) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks how IfExpressionEvaluator reads rule expressions: placeholders for the player and the
 * target are filled in first, then comparisons, && and || precedence, parentheses and literal
 * truthiness decide the result, and a malformed expression gives false.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ft.keraune.funtalismans.rules.IfExpressionEvaluator;
import ft.keraune.funtalismans.rules.RuleServices;

import java.io.File;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class IfExpressionTest {

    @TempDir
    File dir;

    @Test
    void expressionsResolvePlaceholdersThenFollowPrecedenceAndTypes() {
        Host host = Host.start(dir, false, false);
        Player steve = host.join("Steve");
        Player alex = host.join("Alex");
        RuleServices services = ((FunTalismans) host.plugin()).getRulesService().services();
        // Steve is passed as the player and Alex as the target, so %target_player_name% resolves
        // to Alex.
        Predicate<String> holds = expression -> IfExpressionEvaluator.eval(services, steve, alex, expression);

        assertTrue(holds.test("%player_name% == Steve && %target_player_name% == Alex"));
        // Per these two assertions, === accepts survival as the resolved game mode while == does
        // not.
        assertTrue(holds.test("%player_gm% === survival"));
        assertFalse(holds.test("%player_gm% == survival"));
        assertTrue(holds.test("5 == 5.0"));
        assertFalse(holds.test("5 > abc"));
        // && binds tighter than ||, so this reads 1 > 2 || (3 >= 3 && abc), and a bare non-numeric
        // word counts as true.
        assertTrue(holds.test("1 > 2 || 3 >= 3 && abc"));
        assertFalse(holds.test("(1 > 2 || 3 >= 3) && 0"));
        assertFalse(holds.test("FALSE"));
        assertFalse(holds.test("%player_name% = Alex"), "a malformed expression fails closed");
        assertTrue(holds.test(" "));
        host.stop();
    }
}

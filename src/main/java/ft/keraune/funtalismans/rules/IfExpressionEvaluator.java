/*
 * Decides whether a text condition holds for a player: eval resolves placeholders, tokenize splits
 * the result into tokens, and a recursive-descent parser reads them through a shared TokenStream
 * cursor. parseOr calls parseAnd, which calls parseCmp, so && binds tighter than ||, and a
 * parenthesised group starts again at parseOr. Comparisons are numeric when both sides parse as
 * doubles and string equality otherwise, and a bare value is judged by truthy.
 */
package ft.keraune.funtalismans.rules;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class IfExpressionEvaluator {
    private IfExpressionEvaluator() {
    }

    /**
     * Evaluates a boolean condition after placeholders are resolved. A null or blank expression
     * counts as true. Any parse or evaluation exception, or a token left over after the whole
     * expression, yields false, so a malformed condition fails closed.
     */
    public static boolean eval(RuleServices services, Player player, @Nullable Player target, String expr) {
        if (expr == null || expr.isBlank()) {
            return true;
        }
        String resolved = services.placeholders().resolve(player, target, expr);
        try {
            TokenStream ts = new TokenStream(tokenize(resolved));
            boolean v = parseOr(ts);
            // A true result still fails if tokens remain: for "a b", a is parsed as truthy but b
            // is left over, so the whole condition is false.
            return v && ts.peek() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * VALUE holds any operand text; EQI and NEQI are the case-insensitive === and !== forms.
     */
    private enum TokenType {LP, RP, AND, OR, GT, LT, GTE, LTE, EQ, NEQ, EQI, NEQI, VALUE}

    private record Tok(TokenType type, String value) {
    }

    /**
     * Scans left to right, skipping whitespace and emitting at each position the longest operator
     * that matches, otherwise a VALUE run. For "hp>=10&&x" this yields VALUE hp, GTE, VALUE 10,
     * AND, VALUE x.
     */
    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);

            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }

            if (c == '(') {
                out.add(new Tok(TokenType.LP, "("));
                i++;
                continue;
            }
            if (c == ')') {
                out.add(new Tok(TokenType.RP, ")"));
                i++;
                continue;
            }

            // Three-character operators must be matched before their two-character prefixes.
            if (i + 2 < s.length()) {
                String three = s.substring(i, i + 3);
                if (three.equals("===")) {
                    out.add(new Tok(TokenType.EQI, three));
                    i += 3;
                    continue;
                }
                if (three.equals("!==")) {
                    out.add(new Tok(TokenType.NEQI, three));
                    i += 3;
                    continue;
                }
            }

            // The bounds check keeps substring inside the string; a lone '=', '&', '|' or '!'
            // falls past this switch and becomes a one-character VALUE token.
            if (i + 1 < s.length()) {
                String two = s.substring(i, i + 2);
                switch (two) {
                    case "&&" -> {
                        out.add(new Tok(TokenType.AND, two));
                        i += 2;
                        continue;
                    }
                    case "||" -> {
                        out.add(new Tok(TokenType.OR, two));
                        i += 2;
                        continue;
                    }
                    case ">=" -> {
                        out.add(new Tok(TokenType.GTE, two));
                        i += 2;
                        continue;
                    }
                    case "<=" -> {
                        out.add(new Tok(TokenType.LTE, two));
                        i += 2;
                        continue;
                    }
                    case "==" -> {
                        out.add(new Tok(TokenType.EQ, two));
                        i += 2;
                        continue;
                    }
                    case "!=" -> {
                        out.add(new Tok(TokenType.NEQ, two));
                        i += 2;
                        continue;
                    }
                }
            }

            if (c == '>') {
                out.add(new Tok(TokenType.GT, ">"));
                i++;
                continue;
            }
            if (c == '<') {
                out.add(new Tok(TokenType.LT, "<"));
                i++;
                continue;
            }

            // A value runs until whitespace, a parenthesis or any operator character, so "a==b"
            // splits into a, == and b without needing spaces.
            int j = i;
            while (j < s.length()) {
                char ch = s.charAt(j);
                if (Character.isWhitespace(ch)) break;
                if (ch == '(' || ch == ')') break;
                if (ch == '&' || ch == '|') break;
                if (ch == '>' || ch == '<' || ch == '=' || ch == '!') break;
                j++;
            }
            // A stray operator character still has to be consumed to keep the loop moving.
            if (j == i) j++;

            String val = s.substring(i, j);
            out.add(new Tok(TokenType.VALUE, val));
            i = j;
        }
        return out;
    }

    /**
     * Cursor shared by all parse methods; peek and next return null past the end, and eat advances
     * only when the next token has the requested type.
     */
    private static final class TokenStream {
        private final List<Tok> tokens;
        private int idx = 0;

        TokenStream(List<Tok> tokens) {
            this.tokens = tokens;
        }

        Tok peek() {
            return idx < tokens.size() ? tokens.get(idx) : null;
        }

        Tok next() {
            return idx < tokens.size() ? tokens.get(idx++) : null;
        }

        boolean eat(TokenType type) {
            Tok p = peek();
            if (p != null && p.type == type) {
                idx++;
                return true;
            }
            return false;
        }
    }

    /**
     * parseAnd is called for every operand even when left is already true, because each call is
     * what consumes that operand's tokens.
     */
    private static boolean parseOr(TokenStream ts) {
        boolean left = parseAnd(ts);
        while (ts.eat(TokenType.OR)) {
            boolean right = parseAnd(ts);
            left = left || right;
        }
        return left;
    }

    private static boolean parseAnd(TokenStream ts) {
        boolean left = parseCmp(ts);
        while (ts.eat(TokenType.AND)) {
            boolean right = parseCmp(ts);
            left = left && right;
        }
        return left;
    }

    /**
     * A group's closing parenthesis is consumed if present. Otherwise one operand is read; if a
     * comparison operator follows, a second operand is read and compared, else the lone operand
     * goes through truthy.
     */
    private static boolean parseCmp(TokenStream ts) {
        if (ts.eat(TokenType.LP)) {
            boolean v = parseOr(ts);
            ts.eat(TokenType.RP);
            return v;
        }

        String left = readValue(ts);
        Tok op = ts.peek();
        if (op == null) return truthy(left);

        if (op.type == TokenType.GT || op.type == TokenType.LT || op.type == TokenType.GTE || op.type == TokenType.LTE
                || op.type == TokenType.EQ || op.type == TokenType.NEQ || op.type == TokenType.EQI || op.type == TokenType.NEQI) {

            ts.next();
            String right = readValue(ts);
            return compare(left, right, op.type);
        }

        return truthy(left);
    }

    /**
     * Consumes one token; end of input or an operator token yields an empty string, which truthy
     * treats as false, so "> 3" reads "" and leaves 3 over.
     */
    private static String readValue(TokenStream ts) {
        Tok token = ts.next();
        if (token == null) return "";
        if (token.type != TokenType.VALUE) return "";
        return token.value;
    }

    /**
     * Empty text is false, "true" and "false" match case-insensitively, numbers are true when
     * non-zero (so "0" and "0.0" are false), and any other non-empty text is true.
     */
    private static boolean truthy(String v) {
        if (v == null) return false;
        String s = v.trim();
        if (s.isEmpty()) return false;
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        try {
            return Double.parseDouble(s) != 0.0;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * In numeric mode == and === behave alike, so "1.0 == 1" is true. For text only the four
     * equality operators apply; >, <, >= and <= on non-numbers always return false, so "abc < abd"
     * is false, and === ignores case, so "Steve === steve" is true.
     */
    private static boolean compare(String a, String b, TokenType op) {
        a = a == null ? "" : a.trim();
        b = b == null ? "" : b.trim();

        boolean numeric = isNumber(a) && isNumber(b);

        if (numeric) {
            double x = Double.parseDouble(a);
            double y = Double.parseDouble(b);
            return switch (op) {
                case GT -> x > y;
                case LT -> x < y;
                case GTE -> x >= y;
                case LTE -> x <= y;
                case EQ -> x == y;
                case NEQ -> x != y;
                case EQI -> x == y;
                case NEQI -> x != y;
                default -> false;
            };
        }

        return switch (op) {
            case EQ -> a.equals(b);
            case NEQ -> !a.equals(b);
            case EQI -> a.equalsIgnoreCase(b);
            case NEQI -> !a.equalsIgnoreCase(b);
            default -> false;
        };
    }

    /**
     * Accepts anything Double.parseDouble parses, including forms such as "1e3" or "-2.5".
     */
    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

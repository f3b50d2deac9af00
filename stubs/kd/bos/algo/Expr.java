// Stand-in for the Kingdee Cosmic platform: parser and evaluator of DataSet expressions.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Expressions over a row (Object[]): columns (dotted names), 'text' and number literals, null,
 * + - * /, = != <> < <= > >=, IN (..), AND, CASE WHEN, cast(.. as double), round, concat.
 */
final class Expr {
    interface Node {
        Object eval(Object[] row);
    }

    /** A select item: its node, output name and, for a bare column, the column index (else -1). */
    static final class Item {
        final Node node;
        final String name;
        final int column;

        Item(Node node, String name, int column) {
            this.node = node;
            this.name = name;
            this.column = column;
        }
    }

    private static final List<String> OPS2 = Arrays.asList("<=", ">=", "<>", "!=", "==");

    private final String text;
    private final List<String> toks = new ArrayList<>();
    private final ToIntFunction<String> resolver;
    private int pos;
    private int lastColumn = -1;

    private Expr(String text, ToIntFunction<String> resolver) {
        this.text = text;
        this.resolver = resolver;
        tokenize();
    }

    static Node compile(String text, ToIntFunction<String> resolver) {
        Expr p = new Expr(text, resolver);
        Node n = p.and();
        if (p.pos < p.toks.size()) {
            throw p.error("unexpected '" + p.toks.get(p.pos) + "'");
        }
        return n;
    }

    /** "expr", "expr alias" or "expr AS alias". */
    static Item item(String text, ToIntFunction<String> resolver) {
        Expr p = new Expr(text, resolver);
        Node n = p.and();
        boolean bare = p.pos == 1 && p.lastColumn >= 0;
        String name = bare ? p.toks.get(0) : text.trim();
        if (p.pos < p.toks.size()) {
            p.kw("as");
            if (p.pos != p.toks.size() - 1 || !isIdent(p.toks.get(p.pos))) {
                throw p.error("unexpected '" + p.toks.get(p.pos) + "'");
            }
            name = p.toks.get(p.pos++);
        }
        return new Item(n, name, bare ? p.lastColumn : -1);
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " in expression: " + text);
    }

    private void tokenize() {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                while (true) {
                    if (j >= n) {
                        throw error("unclosed text literal");
                    }
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    sb.append(text.charAt(j++));
                }
                toks.add(sb.toString());
                i = j;
                continue;
            }
            if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
            } else if (j < n && OPS2.contains(text.substring(i, j + 1))) {
                j++;
            } else if ("=<>+-*/(),".indexOf(c) < 0) {
                throw error("unexpected character '" + c + "'");
            }
            toks.add(text.substring(i, j));
            i = j;
        }
    }

    private static boolean isIdent(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
    }

    private boolean kw(String k) {
        if (peek().equalsIgnoreCase(k)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String k) {
        if (!kw(k)) {
            throw error("expected '" + k + "' but found '" + peek() + "'");
        }
    }

    private Node and() {
        Node l = cmp();
        while (kw("and")) {
            Node a = l;
            Node b = cmp();
            l = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return l;
    }

    private Node cmp() {
        Node a = add();
        String op = peek();
        switch (op) {
            case "=": case "==": case "!=": case "<>": case "<": case "<=": case ">": case ">=": {
                pos++;
                Node b = add();
                return r -> compare(op, a.eval(r), b.eval(r));
            }
            default:
        }
        if (kw("in")) {
            expect("(");
            List<Node> list = new ArrayList<>();
            do {
                list.add(and());
            } while (kw(","));
            expect(")");
            return r -> {
                Object v = a.eval(r);
                if (v == null) {
                    return false;
                }
                for (Node n : list) {
                    if (Vals.eq(v, n.eval(r))) {
                        return true;
                    }
                }
                return false;
            };
        }
        return a;
    }

    private static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return (op.equals("=") || op.equals("==")) && a == null && b == null;
        }
        int c = Vals.cmp(a, b);
        switch (op) {
            case "=": case "==": return c == 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return c != 0;
        }
    }

    private Node add() {
        Node l = mul();
        while (peek().equals("+") || peek().equals("-")) {
            char op = toks.get(pos++).charAt(0);
            Node a = l;
            Node b = mul();
            l = r -> Vals.arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node mul() {
        Node l = primary();
        while (peek().equals("*") || peek().equals("/")) {
            char op = toks.get(pos++).charAt(0);
            Node a = l;
            Node b = primary();
            l = r -> Vals.arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node primary() {
        if (pos >= toks.size()) {
            throw error("unexpected end");
        }
        String t = toks.get(pos++);
        char c = t.charAt(0);
        if (t.equals("(")) {
            Node n = and();
            expect(")");
            return n;
        }
        if (c == '\'') {
            String s = t.substring(1);
            return r -> s;
        }
        if (Character.isDigit(c) || c == '.') {
            Object v = number(t);
            return r -> v;
        }
        if (!isIdent(t)) {
            throw error("unexpected '" + t + "'");
        }
        String k = t.toLowerCase(Locale.ROOT);
        if (k.equals("null")) {
            return r -> null;
        }
        if (k.equals("case")) {
            return caseWhen();
        }
        if (peek().equals("(")) {
            pos++;
            return function(k);
        }
        int idx = resolver.applyAsInt(t);
        if (idx < 0) {
            throw error("unknown column '" + t + "'");
        }
        lastColumn = idx;
        return r -> r[idx];
    }

    private Object number(String t) {
        try {
            if (t.indexOf('.') >= 0) {
                return new BigDecimal(t);
            }
            long v = Long.parseLong(t);
            return v == (int) v ? (Object) (int) v : (Object) v;
        } catch (NumberFormatException e) {
            throw error("bad number '" + t + "'");
        }
    }

    private Node caseWhen() {
        List<Node[]> whens = new ArrayList<>();
        while (kw("when")) {
            Node w = and();
            expect("then");
            whens.add(new Node[]{w, and()});
        }
        if (whens.isEmpty()) {
            throw error("CASE without WHEN");
        }
        Node other = kw("else") ? and() : r -> null;
        expect("end");
        return r -> {
            for (Node[] w : whens) {
                if (truth(w[0].eval(r))) {
                    return w[1].eval(r);
                }
            }
            return other.eval(r);
        };
    }

    private Node function(String name) {
        List<Node> args = new ArrayList<>();
        if (name.equals("cast")) {
            Node a = and();
            expect("as");
            String type = peek().toLowerCase(Locale.ROOT);
            pos++;
            expect(")");
            return cast(a, type);
        }
        if (!kw(")")) {
            do {
                args.add(and());
            } while (kw(","));
            expect(")");
        }
        if (name.equals("round") && (args.size() == 1 || args.size() == 2)) {
            Node a = args.get(0);
            Node n = args.size() == 2 ? args.get(1) : r -> 0;
            return r -> round(a.eval(r), n.eval(r));
        }
        if (name.equals("concat") && !args.isEmpty()) {
            return r -> {
                StringBuilder sb = new StringBuilder();
                for (Node a : args) {
                    Object v = a.eval(r);
                    if (v == null) {
                        return null;
                    }
                    sb.append(Vals.str(v));
                }
                return sb.toString();
            };
        }
        throw error("unsupported function " + name + " with " + args.size() + " argument(s)");
    }

    private Node cast(Node a, String type) {
        if (!type.equals("double")) {
            throw error("unsupported cast type " + type);
        }
        return r -> {
            BigDecimal d = Vals.dec(a.eval(r), true);
            return d == null ? null : d.doubleValue();
        };
    }

    private static Object round(Object v, Object n) {
        if (v == null || n == null) {
            return null;
        }
        int scale = Vals.toInt(n);
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        }
        if (Vals.integral(v)) {
            return v;
        }
        return Vals.dec(v, true).setScale(scale, RoundingMode.HALF_UP);
    }
}

/*
 * Translates a formula written in JavaScript expression syntax into Excel formula text through a
 * hand-written recursive-descent parser. The constructor tokenizes the whole string into the
 * shared tokens list, and the parse methods then walk it through the pos cursor, one method per
 * precedence level from ?: down to primaries. Each level returns a Node holding the emitted text,
 * the precedence of its outermost operator and whether it is known to yield text. The wrap helpers
 * use that precedence to add parentheses only where Excel needs them, and transform rejects any
 * tokens left unread.
 */
package com.belvenix.rpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a client formula (JavaScript expression syntax, as used by formula fields, with its
 * variables already replaced by cell references such as "C5") into the text of an Excel formula
 * that POI's Cell.setCellFormula accepts (no leading "=").
 * <p>
 * Handled: numbers, 'single' and "double" quoted strings, true/false, cell references and other
 * names (passed through), parentheses, unary - + !, ** (power), * / % (MOD), + - (concatenation
 * with &amp; when a side is a string literal), comparisons (== and === become =, != and !==
 * become &lt;&gt;), &amp;&amp; and || (AND, OR), the ?: operator (IF) and function calls, with an
 * optional "Math." prefix mapped to their Excel equivalents (max, min, round, floor, ceil, pow,
 * log, atan2, ...).  Unknown functions are passed through in upper case.  Malformed input throws
 * IllegalArgumentException.
 */
public class ExcelFormulaParser {

    /** Client function name (lower case) to Excel function name, where only the name changes. */
    private static final Map FUNCTIONS = new HashMap();
    static {
        // Each pair maps a lower-case client name to an Excel name when only the name differs.
        // Functions whose arguments must change (round, floor, ceil, atan2) are handled in
        // callNode before this table is consulted.
        String[][] names = {
            {"abs", "ABS"}, {"max", "MAX"}, {"min", "MIN"}, {"sqrt", "SQRT"}, {"pow", "POWER"},
            {"exp", "EXP"}, {"log", "LN"}, {"ln", "LN"}, {"log10", "LOG10"}, {"sin", "SIN"},
            {"cos", "COS"}, {"tan", "TAN"}, {"asin", "ASIN"}, {"acos", "ACOS"}, {"atan", "ATAN"},
            {"sum", "SUM"}, {"avg", "AVERAGE"}, {"average", "AVERAGE"}, {"trunc", "TRUNC"},
            {"random", "RAND"}, {"sign", "SIGN"}, {"mod", "MOD"}, {"if", "IF"}, {"and", "AND"},
            {"or", "OR"}, {"not", "NOT"}, {"concat", "CONCATENATE"}, {"len", "LEN"},
            {"upper", "UPPER"}, {"lower", "LOWER"}, {"trim", "TRIM"}
        };
        // Keys must be lower case, because callNode lower-cases the called name before the lookup.
        for (int i = 0; i < names.length; i++) FUNCTIONS.put(names[i][0], names[i][1]);
    }

    // precedence levels of the emitted Excel expressions; a higher level binds tighter
    private static final int P_COMPARE = 1, P_CONCAT = 2, P_ADD = 3, P_MUL = 4, P_POWER = 5,
                             P_UNARY = 6, P_ATOM = 7;

    /** Transform a client formula into Excel formula text. */
    public static String transform(String formula) {
        // A null formula gives null without parsing.
        if (formula == null) return null;
        String text = formula.trim();
        // One leading "=" is dropped, so "=A1+1" parses as "A1+1".
        if (text.startsWith("=")) text = text.substring(1);
        ExcelFormulaParser parser = new ExcelFormulaParser(text);
        Node result = parser.parseExpression();
        // parseExpression stops at the first token it cannot use, so leftovers mean trailing
        // input: for "A1 B1" it returns after A1 and the NAME B1 is reported here.
        if (parser.peek().type != Token.END) {
            throw new IllegalArgumentException("Unexpected '" + parser.peek().text + "' in formula: " + formula);
        }
        return result.text;
    }

    // ---------------------------------------------------------------- emitted expression pieces

    private static class Node {
        /**
         * The Excel text, emitted without outer parentheses.
         */
        String text;
        /**
         * Precedence of the outermost operator, one of the P_ constants; wrap compares it to
         * decide on parentheses.
         */
        int prec;
        /**
         * True when the node yields text, which makes a later + emit & instead.
         */
        boolean isString;
        Node(String text, int prec) { this.text = text; this.prec = prec; }
        Node(String text, int prec, boolean isString) { this(text, prec); this.isString = isString; }
    }

    /**
     * Parenthesizes a node that binds looser than the context needs: "A1+B1" (P_ADD 3) as the left
     * side of * (P_MUL 4) becomes "(A1+B1)*C1".
     */
    private static String wrap(Node n, int minPrec) {
        return n.prec < minPrec ? "(" + n.text + ")" : n.text;
    }

    /** The right operand of a binary operator: also a negation goes in parentheses ("A-(-B)"). */
    private static String wrapRight(Node n, int minPrec) {
        // Callers pass the operator's level plus one, so a same-level right operand keeps its
        // parentheses: source "A1-(B1-C1)" has right prec P_ADD 3 < 4 and stays "A1-(B1-C1)".
        return n.text.startsWith("-") ? "(" + n.text + ")" : wrap(n, minPrec);
    }

    // ---------------------------------------------------------------- tokens

    private static class Token {
        static final int END = 0, NUMBER = 1, STRING = 2, NAME = 3, OP = 4;
        int type;
        String text;
        Token(int type, String text) { this.type = type; this.text = text; }
    }

    /**
     * Matching takes the first entry that fits, so longer operators precede their prefixes: "==="
     * before "==" before "=", and "<=" before "<".
     */
    private static final String[] OPERATORS = {
        "===", "!==", "**", "==", "!=", "<=", ">=", "<>", "&&", "||",
        "+", "-", "*", "/", "%", "<", ">", "!", "(", ")", ",", "?", ":", "&", "^", "="
    };

    /**
     * Filled once by the constructor; never changed afterwards.
     */
    private List tokens = new ArrayList();
    /**
     * Index of the next unread token, advanced by next, acceptOp and parseComparison.
     */
    private int pos;

    private ExcelFormulaParser(String text) {
        tokenize(text);
    }

    private void tokenize(String s) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                // The exponent is taken only when digits follow; in "2e" the "e" is left to start
                // a NAME token.
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) i++;
                    }
                }
                String num = s.substring(start, i);
                // ".5" is emitted as "0.5".
                if (num.startsWith(".")) num = "0" + num;
                tokens.add(new Token(Token.NUMBER, num));
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i++);
                    if (d == '\\' && i < n) {
                        char e = s.charAt(i++);
                        value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else if (d == c) {
                        closed = true;
                        break;
                    } else {
                        value.append(d);
                    }
                }
                // Reaching the end of input without the closing quote is an error.
                if (!closed) throw new IllegalArgumentException("Unterminated string in formula: " + s);
                tokens.add(new Token(Token.STRING, value.toString()));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                                 || s.charAt(i) == '$' || s.charAt(i) == '.'
                                 || (s.charAt(i) == '!' && i + 1 < n && s.charAt(i + 1) != '='))) {
                    i++;
                }
                tokens.add(new Token(Token.NAME, s.substring(start, i)));
            } else {
                String op = null;
                for (int k = 0; k < OPERATORS.length; k++) {
                    if (s.startsWith(OPERATORS[k], i)) {
                        op = OPERATORS[k];
                        break;
                    }
                }
                // Any character that starts no number, string, name or operator is rejected.
                if (op == null) throw new IllegalArgumentException("Unexpected character '" + c + "' in formula: " + s);
                tokens.add(new Token(Token.OP, op));
                i += op.length();
            }
        }
    }

    private Token peek() {
        // Reading past the end yields a fresh END token, so callers never index out of range; its
        // text shows up in error messages.
        return pos < tokens.size() ? (Token)tokens.get(pos) : new Token(Token.END, "end of formula");
    }

    private Token next() {
        Token t = peek();
        // pos may pass the end; peek still returns END.
        pos++;
        return t;
    }

    /**
     * Consumes the token only when it is that exact operator.
     */
    private boolean acceptOp(String op) {
        Token t = peek();
        if (t.type == Token.OP && t.text.equals(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) {
            throw new IllegalArgumentException("Expected '" + op + "' but found '" + peek().text + "'");
        }
    }

    // ---------------------------------------------------------------- grammar, loosest first

    private Node parseExpression() {
        // Branches are full expressions, so ?: nests to the right: "a?b:c?d:e" gives
        // "IF(a,b,IF(c,d,e))", and the result is text when either branch is.
        Node cond = parseOr();
        if (acceptOp("?")) {
            Node whenTrue = parseExpression();
            expectOp(":");
            Node whenFalse = parseExpression();
            return new Node("IF(" + cond.text + "," + whenTrue.text + "," + whenFalse.text + ")", P_ATOM,
                            whenTrue.isString || whenFalse.isString);
        }
        return cond;
    }

    private Node parseOr() {
        Node left = parseAnd();
        // Left associative: "a||b||c" gives "OR(OR(a,b),c)". Operands go unwrapped because commas
        // separate function arguments.
        while (acceptOp("||")) {
            Node right = parseAnd();
            left = new Node("OR(" + left.text + "," + right.text + ")", P_ATOM);
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseComparison();
        while (acceptOp("&&")) {
            Node right = parseComparison();
            left = new Node("AND(" + left.text + "," + right.text + ")", P_ATOM);
        }
        return left;
    }

    private Node parseComparison() {
        Node left = parseAdditive();
        while (true) {
            Token t = peek();
            if (t.type != Token.OP) return left;
            String op;
            // A bare "=" and "<>" are accepted as well as the JavaScript forms.
            if (t.text.equals("==") || t.text.equals("===") || t.text.equals("=")) op = "=";
            else if (t.text.equals("!=") || t.text.equals("!==") || t.text.equals("<>")) op = "<>";
            else if (t.text.equals("<") || t.text.equals("<=") || t.text.equals(">") || t.text.equals(">=")) op = t.text;
            else return left;
            pos++;
            Node right = parseAdditive();
            // Chains stay left associative; "A1+1==B1" gives "A1+1=B1", because P_ADD is not below
            // P_COMPARE.
            left = new Node(wrap(left, P_COMPARE) + op + wrapRight(right, P_COMPARE + 1), P_COMPARE);
        }
    }

    private Node parseAdditive() {
        Node left = parseMultiplicative();
        while (true) {
            Token t = peek();
            if (t.type != Token.OP || !(t.text.equals("+") || t.text.equals("-") || t.text.equals("&"))) {
                return left;
            }
            pos++;
            Node right = parseMultiplicative();
            // Concatenation is used for every "&", and for "+" when either side is text. Since
            // isString carries over, "'x'+1+2" gives "\"x\"&1&2", while "1+2+'x'" gives
            // "1+2&\"x\"".
            if (t.text.equals("&") || (t.text.equals("+") && (left.isString || right.isString))) {
                left = new Node(wrap(left, P_CONCAT) + "&" + wrapRight(right, P_CONCAT + 1), P_CONCAT, true);
            } else {
                left = new Node(wrap(left, P_ADD) + t.text + wrapRight(right, P_ADD + 1), P_ADD);
            }
        }
    }

    private Node parseMultiplicative() {
        Node left = parseUnary();
        while (true) {
            Token t = peek();
            if (t.type != Token.OP || !(t.text.equals("*") || t.text.equals("/") || t.text.equals("%"))) {
                return left;
            }
            pos++;
            Node right = parseUnary();
            if (t.text.equals("%")) {
                // Builds a remainder with the sign of the dividend, as JavaScript's % does: -7%3
                // gives MOD(7,3)*SIGN(-7) = -1.
                left = new Node("MOD(ABS(" + left.text + "),ABS(" + right.text + "))*SIGN(" + left.text + ")", P_MUL);
            } else {
                left = new Node(wrap(left, P_MUL) + t.text + wrapRight(right, P_MUL + 1), P_MUL);
            }
        }
    }

    private Node parseUnary() {
        if (acceptOp("-")) {
            Node operand = parseUnary();
            // "-(A1+B1)" keeps its parentheses because P_ADD is below P_UNARY.
            return new Node("-" + wrap(operand, P_UNARY), P_UNARY);
        }
        // Unary plus is dropped.
        if (acceptOp("+")) return parseUnary();
        if (acceptOp("!")) {
            Node operand = parseUnary();
            // The operand needs no parentheses inside NOT(...), so the node counts as an atom.
            return new Node("NOT(" + operand.text + ")", P_ATOM);
        }
        return parsePower();
    }

    private Node parsePower() {
        // The base comes from parsePrimary, so unary minus binds looser than the power: "-2**2"
        // gives "-(2^2)", not Excel's 4 from "-2^2".
        Node base = parsePrimary();
        if (acceptOp("**") || acceptOp("^")) {
            // right associative, like JavaScript; Excel gives unary minus precedence over ^, so a
            // negated operand is always put in parentheses
            Node exponent = parseUnary();
            // "2**3**2" gives "2^(3^2)": the exponent node has prec P_POWER, below P_ATOM.
            return new Node(wrap(base, P_ATOM) + "^" + wrap(exponent, P_ATOM), P_POWER);
        }
        return base;
    }

    private Node parsePrimary() {
        Token t = next();
        if (t.type == Token.NUMBER) return new Node(t.text, P_ATOM);
        // Embedded double quotes are doubled as Excel requires: 'say "hi"' becomes "say ""hi""".
        if (t.type == Token.STRING) return new Node("\"" + t.text.replace("\"", "\"\"") + "\"", P_ATOM, true);
        if (t.type == Token.OP && t.text.equals("(")) {
            Node inner = parseExpression();
            expectOp(")");
            // Source parentheses are dropped and come back through wrap only where needed, so
            // "(A1)" becomes "A1".
            return new Node(inner.text, inner.prec, inner.isString);
        }
        if (t.type == Token.NAME) {
            String name = t.text;
            // A name directly followed by "(" is a call. An empty list is allowed, and each
            // argument is a full expression.
            if (peek().type == Token.OP && peek().text.equals("(")) {
                pos++;
                List args = new ArrayList();
                if (!acceptOp(")")) {
                    do {
                        args.add(parseExpression());
                    } while (acceptOp(","));
                    expectOp(")");
                }
                return callNode(name, args);
            }
            return nameNode(name);
        }
        // Any other token here, END included, is an error.
        throw new IllegalArgumentException("Unexpected '" + t.text + "' in formula");
    }

    private static String stripMath(String name) {
        // Only the exact, case-sensitive prefix "Math." is removed.
        return name.startsWith("Math.") ? name.substring(5) : name;
    }

    private Node nameNode(String name) {
        String bare = stripMath(name);
        // PI and E are constants only with the Math. prefix; a bare E stays a name.
        if (name.startsWith("Math.")) {
            if (bare.equals("PI")) return new Node("PI()", P_ATOM);
            if (bare.equals("E")) return new Node("EXP(1)", P_ATOM);
        }
        // true and false match in any letter case.
        if (bare.equalsIgnoreCase("true")) return new Node("TRUE", P_ATOM);
        if (bare.equalsIgnoreCase("false")) return new Node("FALSE", P_ATOM);
        // null and undefined become an empty text literal.
        if (bare.equals("null") || bare.equals("undefined")) return new Node("\"\"", P_ATOM, true);
        // Everything else, such as C5 or Sheet1!A1, passes through as written.
        return new Node(name, P_ATOM);
    }

    private Node callNode(String name, List args) {
        // Lower-casing lets "MAX(", "max(" and "Math.max(" share one lookup.
        String fn = stripMath(name).toLowerCase();
        String[] a = new String[args.size()];
        for (int i = 0; i < a.length; i++) a[i] = ((Node)args.get(i)).text;

        // round(A1) gives ROUND(A1,0); round(A1,2) gives ROUND(A1,2); arguments after the second
        // are dropped.
        if (fn.equals("round")) {
            // JavaScript's round takes no digits argument; the client's round(value, digits) does
            return new Node("ROUND(" + arg(a, 0, name) + "," + (a.length > 1 ? a[1] : "0") + ")", P_ATOM);
        }
        // INT rounds toward minus infinity like Math.floor: INT(-2.5) is -3.
        if (fn.equals("floor")) return new Node("INT(" + arg(a, 0, name) + ")", P_ATOM);
        // The ceiling is taken as -INT(-x): for 2.1 that is -INT(-2.1) = 3. The leading "-" gives
        // P_UNARY and makes wrapRight parenthesize it on the right of an operator.
        if (fn.equals("ceil")) return new Node("-INT(-(" + arg(a, 0, name) + "))", P_UNARY);
        // The second argument is fetched first, so atan2 with one argument fails asking for 2
        // arguments.
        if (fn.equals("atan2")) {
            // JavaScript takes (y, x), Excel ATAN2 takes (x, y)
            return new Node("ATAN2(" + arg(a, 1, name) + "," + arg(a, 0, name) + ")", P_ATOM);
        }
        // Any arguments given are dropped.
        if (fn.equals("random")) return new Node("RAND()", P_ATOM);

        String excelName = (String)FUNCTIONS.get(fn);
        // Unknown names pass through in upper case without the Math. prefix: "Math.hypot(a,b)"
        // becomes "HYPOT(a,b)".
        if (excelName == null) excelName = stripMath(name).toUpperCase();
        StringBuilder sb = new StringBuilder(excelName).append('(');
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        sb.append(')');
        // Only these four names mark a text result, so "upper(A1)+1" becomes "UPPER(A1)&1".
        boolean isString = excelName.equals("CONCATENATE") || excelName.equals("UPPER")
                           || excelName.equals("LOWER") || excelName.equals("TRIM");
        return new Node(sb.toString(), P_ATOM, isString);
    }

    /**
     * index is zero-based, so the message asks for index+1 arguments.
     */
    private static String arg(String[] args, int index, String function) {
        if (index >= args.length) {
            throw new IllegalArgumentException("Function " + function + " needs at least " + (index + 1) + " argument(s)");
        }
        return args[index];
    }
}

/*
 * Evaluates an arithmetic expression over named variables by recursive descent. sum handles + and
 * -, product handles * and /, and atom handles signs, parentheses, numbers, variables and the
 * functions min, max, floor, ceil and abs. All three share the read position at and leave it just
 * after what they parsed. evaluate then requires the whole string to be consumed and the result to
 * be finite, and otherwise throws IllegalArgumentException.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;
import java.util.Map;

final class PcSkillFormula {
    private final String source;
    private final Map<String, Double> vars;
    /**
     * Index of the next unread character; space and take advance it.
     */
    private int at;
    /**
     * Current atom nesting, capped at 32 to bound recursion on deeply nested parentheses or long
     * runs of signs.
     */
    private int depth;

    private PcSkillFormula(String source, Map<String, Double> vars) {
        this.source = source;
        this.vars = vars;
    }

    static double evaluate(String text, Map<String, Double> values) {
        // Null text or text longer than 1024 characters is rejected before parsing.
        if (text == null || text.length() > 1024) throw new IllegalArgumentException("formula length");
        PcSkillFormula parser = new PcSkillFormula(text, values);
        double result = parser.sum();
        parser.space();
        // Trailing text such as "2 3" leaves at short of the end, and division by zero gives an
        // infinite result; both fail here.
        if (parser.at != text.length() || !Double.isFinite(result))
            throw new IllegalArgumentException("formula result");
        return result;
    }

    private void space() {
        while (at < source.length() && Character.isWhitespace(source.charAt(at))) at++;
    }

    private boolean take(char token) {
        space();
        if (at < source.length() && source.charAt(at) == token) {
            at++;
            return true;
        }
        return false;
    }

    /**
     * Left-associative: "10 - 2 - 3" is (10 - 2) - 3 = 5, and product works the same way for * and
     * /.
     */
    private double sum() {
        double value = product();
        for (;;) {
            if (take('+')) value += product();
            else if (take('-')) value -= product();
            else return value;
        }
    }

    private double product() {
        double value = atom();
        for (;;) {
            if (take('*')) value *= atom();
            else if (take('/')) value /= atom();
            else return value;
        }
    }

    private double atom() {
        // Every sign, parenthesis and function argument passes through here, so depth counts their
        // nesting; finally restores it on return and on throw.
        if (++depth > 32) throw new IllegalArgumentException("formula depth");
        try {
            if (take('+')) return atom();
            if (take('-')) return -atom();
            if (take('(')) {
                double value = sum();
                if (!take(')')) throw new IllegalArgumentException("parenthesis");
                return value;
            }
            space();
            int start = at;
            // Digits and dots are scanned greedily, so "1.2.3" reaches parseDouble whole and fails
            // with NumberFormatException.
            if (at < source.length() && (Character.isDigit(source.charAt(at)) || source.charAt(at) == '.')) {
                while (at < source.length()
                        && (Character.isDigit(source.charAt(at)) || source.charAt(at) == '.')) at++;
                return Double.parseDouble(source.substring(start, at));
            }
            while (at < source.length()
                    && (Character.isLetterOrDigit(source.charAt(at)) || source.charAt(at) == '_')) at++;
            // Names are lowercased before lookup, so the variable keys must be lowercase.
            String name = source.substring(start, at).toLowerCase(Locale.ROOT);
            if (name.isEmpty()) throw new IllegalArgumentException("token");
            if (!take('(')) {
                Double value = vars.get(name);
                if (value == null) throw new IllegalArgumentException("variable " + name);
                return value;
            }
            // min and max with one argument compare against NaN and return NaN, which evaluate
            // rejects; floor, ceil and abs drop a second argument.
            double first = sum();
            double second = Double.NaN;
            if (take(',')) second = sum();
            if (!take(')')) throw new IllegalArgumentException("function");
            switch (name) {
                case "min": return Math.min(first, second);
                case "max": return Math.max(first, second);
                case "floor": return Math.floor(first);
                case "ceil": return Math.ceil(first);
                case "abs": return Math.abs(first);
                default: throw new IllegalArgumentException("function " + name);
            }
        } finally {
            depth--;
        }
    }

    private PcSkillFormula() {
        throw new AssertionError();
    }
}

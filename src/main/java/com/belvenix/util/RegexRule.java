package com.belvenix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A URI rule of the form "action:/regex/flags" (any non-alphanumeric delimiter may stand for
 * "/", e.g. "match:#^/x/#"). Without "action:" the action is "match". Flags: i (ignore case),
 * m (multi-line), s (dot matches newlines), x (comments). A rule matches a string when its
 * regex is found in it.
 */
public class RegexRule {

    private String rule;
    private String source;
    private String action;
    private Pattern pattern;

    /**
     * @param rule   the rule text
     * @param source where the rule comes from, for messages
     */
    public RegexRule(String rule, String source) throws Exception {
        this.rule = rule;
        this.source = source;
        if (rule == null) throw new Exception("Empty rule" + fromSource());
        String text = rule.trim();
        int colon = text.indexOf(':');
        action = "match";
        if (colon > 0 && text.substring(0, colon).matches("[A-Za-z_][A-Za-z0-9_]*")) {
            action = text.substring(0, colon);
            text = text.substring(colon + 1).trim();
        }
        if (text.length() < 2 || Character.isLetterOrDigit(text.charAt(0)) || Character.isWhitespace(text.charAt(0))) {
            throw new Exception("Invalid rule '" + rule + "'" + fromSource()
                                + " - expected action:/regex/ or action:#regex#");
        }
        char delimiter = text.charAt(0);
        int end = text.lastIndexOf(delimiter);
        if (end == 0) {
            throw new Exception("Invalid rule '" + rule + "'" + fromSource() + " - regex not closed with " + delimiter);
        }
        String regex = text.substring(1, end);
        String flagText = text.substring(end + 1).trim();
        int flags = 0;
        for (char flag : flagText.toCharArray()) {
            switch (flag) {
                case 'i': flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                case 'm': flags |= Pattern.MULTILINE; break;
                case 's': flags |= Pattern.DOTALL; break;
                case 'x': flags |= Pattern.COMMENTS; break;
                default:
                    throw new Exception("Invalid flag '" + flag + "' in rule '" + rule + "'" + fromSource());
            }
        }
        try {
            pattern = Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            throw new Exception("Invalid regex in rule '" + rule + "'" + fromSource() + ": " + e.getDescription());
        }
    }

    private String fromSource() {
        return source == null ? "" : " (from " + source + ")";
    }

    public String getAction() {
        return action;
    }

    /**
     * True when the regex is found in the string.
     */
    public boolean match(String s) {
        if (s == null) return false;
        Matcher m = pattern.matcher(s);
        return m.find();
    }

    public String toString() {
        return rule + fromSource();
    }
}

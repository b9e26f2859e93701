package net.pellerex.gs.common;

/**
 * Turns a glob into a regex that must match a whole path: "**" crosses folders, "*" and "?" stay
 * within one name, "{a,b}" gives alternatives and "[...]" is a character class; every other
 * character stands for itself.
 */
public final class Globs {

    private static final String REGEX_META = "\\.^$+()|[]{}";

    private Globs() {
    }

    public static String toUnixRegexPattern(String glob) {
        return toRegexPattern(glob, "/", "[^/]");
    }

    /**
     * A '/' in the glob matches the '\' separator.
     */
    public static String toWindowsRegexPattern(String glob) {
        return toRegexPattern(glob, "\\\\", "[^\\\\]");
    }

    private static String toRegexPattern(String glob, String separator, String inName) {
        StringBuilder sb = new StringBuilder();
        boolean inGroup = false;

        for (int i = 0; i < glob.length(); i++) {
            char ch = glob.charAt(i);
            int close;
            if (ch == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                sb.append(".*");
                i++;
            } else if (ch == '*') {
                sb.append(inName).append('*');
            } else if (ch == '?') {
                sb.append(inName);
            } else if (ch == '/') {
                sb.append(separator);
            } else if (ch == '{' && !inGroup) {
                sb.append("(?:");
                inGroup = true;
            } else if (ch == '}' && inGroup) {
                sb.append(')');
                inGroup = false;
            } else if (ch == ',' && inGroup) {
                sb.append('|');
            } else if (ch == '[' && (close = glob.indexOf(']', i + 2)) > 0) {
                // "[!a-z]" is a negated class; a ']' right after the opening one is a member
                String members = glob.substring(i + 1, close);
                sb.append('[');
                if (members.startsWith("!")) {
                    sb.append('^');
                    members = members.substring(1);
                }
                sb.append(members.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]")).append(']');
                i = close;
            } else {
                if (REGEX_META.indexOf(ch) >= 0) {
                    sb.append('\\');
                }
                sb.append(ch);
            }
        }

        return sb.toString();
    }
}

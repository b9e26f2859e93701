/*
 * Turns a "syntax:pattern" string into a case-insensitive regex, where syntax is "glob",
 * translated by Globs for the host OS, or "regex", used as is.
 */
package net.pellerex.gs.common;

import java.util.regex.Pattern;

public final class PathPattern {
    public static Pattern create(String path) {
        int idx = path.indexOf(':');
        // A string without a colon, or starting with one, is rejected; "glob:*.java" works, but
        // "re:x" throws.
        if (idx > 0 && idx != path.length()) {
            String prefix = path.substring(0, idx);
            String regex = path.substring(idx + 1);
            if (prefix.equals("glob")) {
                if(SystemUtils.IS_OS_WINDOWS){
                    regex = Globs.toWindowsRegexPattern(regex);
                }else{
                    regex = Globs.toUnixRegexPattern(regex);
                }

            } else if (!prefix.equals("regex")) {
                throw new UnsupportedOperationException("Syntax '" + prefix + "' not recognized");
            }

            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } else {
            throw new IllegalArgumentException();
        }
    }
}

/*
 * Scan configuration, filled either by the YAML loader through its no-args constructor and setters
 * or directly by CommandLine. Its main job is to turn skip entries into compiled patterns. Each
 * entry is prefixed with glob: or regex:, gets the built-in exclusions added, and is anchored at
 * the project directory. The result is split into folder patterns and file patterns for the
 * Executor.
 */
package net.pellerex.gs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import net.pellerex.gs.common.Pair;
import net.pellerex.gs.common.PathPattern;
import net.pellerex.gs.common.SystemUtils;

public final class Setting {


    /**
     * A sorted set of prefixed patterns; a trailing / or \ marks an entry as a folder.
     */
    private TreeSet<String> skip = Sets.newTreeSet();

    private boolean incremental = false;

    private Map<String, List<String>> rules;

    /**
     * no-args constructor required by YAML parser
     */
    public Setting() {

    }

    public void setSkip(Set<String> skips) {
        if (skips != null) {
            for (String path : skips) {
                if (Strings.isNullOrEmpty(path.trim())) continue;

                if (path.startsWith("regex:") || path.startsWith("glob:")) {
                    skip.add(path);
                } else {
                    skip.add("glob:" + path);
                }
            }
        }
    }

    /**
     * Returns folder patterns first and file patterns second. A folder entry adds a pattern for
     * the folder itself plus a file pattern covering everything beneath it.
     */
    public Pair<List<Pattern>, List<Pattern>> getSkipPaths(File rootDir) {
        String dir = rootDir.getAbsolutePath();

        List<Pattern> folders = Lists.newLinkedList();
        List<Pattern> files = Lists.newLinkedList();

        // The built-in skips go into the field itself, so they stay for later calls and toString,
        // and the TreeSet ignores duplicates.
        if (skip != null) {
            skip.add("glob:**/.git/");
            skip.add("glob:**/node_modules/");
            skip.add("glob:**/3rdparty/");
            skip.add("glob:**/thirdparty/");
            skip.add("glob:**/*.spec.ts");
            skip.add("glob:**/*.d.ts");
            skip.add("glob:**/*.min.js");
            skip.add("glob:**/*.bundle.js");
            skip.add("glob:**/*_bundle.js");
            skip.add("glob:**/*-bundle.js");

            for (String path : skip) {
                boolean isFolder = false;

                int offset = path.indexOf(':');
                int last = path.length();
                char ch = path.charAt(path.length() - 1);
                // A trailing separator marks a folder and is cut from the pattern text.
                if (ch == '/' || ch == '\\') {
                    last--;
                    isFolder = true;
                }

                String start = path.substring(0, offset + 1);
                if (start.equalsIgnoreCase("regex:") && isFolder && SystemUtils.IS_OS_WINDOWS) {
                    // A regex folder entry on Windows loses one more character, so its separator
                    // is expected to be written as the two-character escaped backslash.
                    last--;
                }
                String end = path.substring(offset + 1, last);

                if (start.equalsIgnoreCase("glob:")) {
                    String glob = end.replace('\\', '/');
                    if (!end.startsWith("**")) {
                        glob = dir.replace('\\', '/') + '/' + glob;
                    }
                    Pattern pattern = PathPattern.create(start + glob);
                    if (isFolder) {
                        folders.add(pattern);
                        pattern = PathPattern.create(start + glob + "/**");
                    }
                    files.add(pattern);
                } else {
                    if (SystemUtils.IS_OS_WINDOWS) {
                        Pattern pattern = PathPattern.create(start + Pattern.quote(dir) + File.separator + File.separator + end);
                        if (isFolder) {
                            folders.add(pattern);
                            pattern = PathPattern.create(start + Pattern.quote(dir) + File.separator + File.separator + end + "\\\\.*");
                        }
                        files.add(pattern);
                    } else {
                        // The quoted root directory makes the regex match only beneath the
                        // project; for example, regex:build/ under /home/p yields a folder pattern
                        // for /home/p/build and a file pattern for /home/p/build/.*.
                        Pattern pattern = PathPattern.create(start + Pattern.quote(dir) + File.separator + end);
                        if (isFolder) {
                            folders.add(pattern);
                            pattern = PathPattern.create(start + Pattern.quote(dir) + File.separator + end + "/.*");
                        }
                        files.add(pattern);
                    }
                }
            }
        }

        return Pair.of(folders, files);
    }


    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public void setRules(Map<String, List<String>> rules) {
        this.rules = rules;
    }

    @Override
    @Nonnull
    public String toString() {
        return "Configuration{" +
                "skip=" + skip +
                '}';
    }
}

/*
 * Checks how Setting turns skip entries into regex patterns rooted at a project folder, and that
 * PathPattern refuses entries without a known syntax. getSkipPaths returns two lists: these tests
 * try the first on folder paths and the second on file paths.
 */
package net.pellerex.gs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.pellerex.gs.common.Pair;
import net.pellerex.gs.common.PathPattern;

import org.junit.jupiter.api.Test;

class SettingTest {

    /**
     * A fixed root; no file is touched, since the patterns are only matched against strings.
     */
    private static final File ROOT = new File("/work/my.project");

    private static boolean matches(List<Pattern> patterns, String path) {
        return patterns.stream().anyMatch(p -> p.matcher(path).matches());
    }

    private static Pair<List<Pattern>, List<Pattern>> skips(String... paths) {
        Setting setting = new Setting();
        setting.setSkip(Set.of(paths));
        return setting.getSkipPaths(ROOT);
    }

    @Test
    void globSkipsStartAtTheProjectAndKeepToTheirNames() {
        // The blank entry is passed along with the others and must not stop the patterns from
        // being built.
        Pair<List<Pattern>, List<Pattern>> skips = skips("build/", "**/*.{tmp,bak}", "docs/v?/[!c]*.json", " ");

        assertTrue(matches(skips.first, "/work/my.project/build"));
        // Glob skips are anchored at the project root, so a build folder deeper down is kept.
        assertFalse(matches(skips.first, "/work/my.project/src/build"));
        assertTrue(matches(skips.second, "/work/my.project/build/i18n/en.json"));
        // the project folder's dot is no wildcard
        assertFalse(matches(skips.second, "/work/myXproject/build/en.json"));

        // Extensions match regardless of case, and ** spans any number of folders, including none.
        assertTrue(matches(skips.second, "/work/my.project/a/b/c.TMP"));
        assertTrue(matches(skips.second, "/work/my.project/x.bak"));
        assertFalse(matches(skips.second, "/work/my.project/x.tmp.json"));

        assertTrue(matches(skips.second, "/work/my.project/docs/v1/a.json"));
        // ? stands for exactly one character, [!c] excludes names starting with c, and * does not
        // cross into sub.
        assertFalse(matches(skips.second, "/work/my.project/docs/v12/a.json"));
        assertFalse(matches(skips.second, "/work/my.project/docs/v1/c.json"));
        assertFalse(matches(skips.second, "/work/my.project/docs/v1/sub/a.json"));
    }

    @Test
    void defaultSkipsAlwaysApply() {
        Pair<List<Pattern>, List<Pattern>> skips = skips();

        // The default skips cover node_modules folders at any depth and .min.js files, even when
        // no entries are given.
        assertTrue(matches(skips.first, "/work/my.project/web/node_modules"));
        assertTrue(matches(skips.second, "/work/my.project/web/node_modules/x/en.json"));
        assertTrue(matches(skips.second, "/work/my.project/web/app.min.js"));
        assertFalse(matches(skips.second, "/work/my.project/web/app.js"));
    }

    @Test
    void regexSkipsStartAtTheProject() {
        Pair<List<Pattern>, List<Pattern>> skips = skips("regex:gen/", "regex:.*\\.g\\.json");

        assertTrue(matches(skips.first, "/work/my.project/gen"));
        assertTrue(matches(skips.second, "/work/my.project/gen/en.json"));
        assertFalse(matches(skips.first, "/work/my.project/src/gen"));
        assertTrue(matches(skips.second, "/work/my.project/x/a.g.json"));
        assertFalse(matches(skips.second, "/work/my.project/x/a.json"));
    }

    @Test
    void unknownSyntaxIsRefused() {
        assertThrows(UnsupportedOperationException.class, () -> PathPattern.create("path:x"));
        // PathPattern.create needs a syntax prefix, although Setting accepts the bare globs used
        // above.
        assertThrows(IllegalArgumentException.class, () -> PathPattern.create("x"));
    }
}

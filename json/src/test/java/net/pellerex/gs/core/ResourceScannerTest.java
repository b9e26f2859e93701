/*
 * Runs the JSON scanner over the resource group app/i18n/{locale}.json in a temporary project and
 * checks the issues it reports, grouped by code. Each test writes metadata.json and locale files;
 * resource also records each file in the files map under the locale of its stem. A test then calls
 * scan, and may rewrite files or metadata and scan again against the same map.
 */
package net.pellerex.gs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.ibm.icu.util.ULocale;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.pellerex.gs.common.Locales;
import net.pellerex.gs.plugin.json.JsonScanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceScannerTest {

    private static final String GROUP = "app/i18n/{locale}.json";

    @TempDir
    Path project;

    /**
     * Maps each locale to its file, as handed to the scanner. Writing the same stem again replaces
     * the entry.
     */
    private final Map<ULocale, Path> files = new HashMap<>();

    private void metadata(String categories, String languages) throws Exception {
        write("app/metadata.json", "{\"categories\": [" + categories + "], \"i18nLanguages\": [" + languages + "]}");
    }

    private void resource(String stem, String json) throws Exception {
        files.put(Locales.getLocale(stem), write("app/i18n/" + stem + ".json", json));
    }

    private Path write(String name, String text) throws Exception {
        Path path = project.resolve(name);
        path.getParent().toFile().mkdirs();
        // Writes ISO-8859-1, so ASCII text has the same bytes as UTF-8, while accented text gives
        // bytes that are not valid UTF-8.
        Files.asCharSink(path.toFile(), Charsets.ISO_8859_1).write(text);
        return path;
    }

    /** Code to the contexts of the issues of that code. */
    private Map<Integer, List<String>> scan() {
        List<Issue> issues = new ArrayList<>();
        Context context = new Context(project);
        // Every issue reported through the context is collected in report order, and that order is
        // kept inside each list.
        context.registerReportAction(issues::add);
        new JsonScanner(GROUP, files).execute(context);
        return issues.stream().collect(Collectors.groupingBy(i -> i.getSeverity().getCode(),
                Collectors.mapping(Issue::getContext, Collectors.toList())));
    }

    @Test
    void keysAndPlaceholdersAgainstEnglish() throws Exception {
        metadata("\"MOBILE\"", "\"en-US\", \"fr-FR\", \"de-DE\"");
        resource("en", "{\"hi\": \"Hi {{name}}\", \"bye\": \"Bye\", \"menu\": {\"open\": \"Open\"}}");
        resource("fr", "{\"hi\": \"Salut\",\n \"hi\": \"Salut {{name}}\", \"extra\": \"X\", \"menu\": {\"open\": \"Ouvrir\"}}");
        resource("ja", "{\"hi\": \"Hi\"}");

        Map<Integer, List<String>> issues = scan();

        assertEquals(List.of("Duplicated key=[hi] at line: [1, 2]"), issues.get(2000));
        // Only fr is listed, although ja also lacks bye and menu.open. The undeclared ja gets only
        // its 2007 issue.
        assertEquals(List.of("The key=[bye] is missed for [fr-FR] language"), issues.get(2001));
        assertEquals(1, issues.get(2002).size());
        assertTrue(issues.get(2002).get(0).startsWith("The key=[extra] should be removed"));
        assertTrue(issues.get(2006).get(0).startsWith("The project is configured to support [de-DE] language"));
        assertTrue(issues.get(2007).get(0).startsWith("The project is configured NOT to support [ja-JP] language"));
        // the first of the duplicated values is kept, and it lacks {{name}}
        assertEquals(1, issues.get(2008).size());
        assertEquals(6, issues.size());
    }

    @Test
    void untranslatedFilesCountOnlyForWebServices() throws Exception {
        metadata("\"WEB_SERVICES\"", "\"en-US\", \"fr-FR\"");
        resource("en", "{\"a\": \"OK\", \"b\": \"Cancel\"}");
        // fr holds en's two values swapped between the keys, and is reported as untranslated.
        resource("fr", "{\"b\": \"OK\", \"a\": \"Cancel\"}");

        assertEquals(Map.of(2015, List.of("language [fr-FR] isn't translated")), scan());

        metadata("\"DESKTOP\"", "\"en-US\", \"fr-FR\"");
        // The same files under DESKTOP give no issue, so 2015 depends on the category.
        assertEquals(Map.of(), scan());

        // files with no entries have nothing left untranslated
        metadata("\"WEB_SERVICES\"", "\"en-US\", \"fr-FR\"");
        resource("en", "{}");
        resource("fr", "{}");
        assertEquals(Map.of(), scan());
    }

    @Test
    void latinFileIsReportedAndStillRead() throws Exception {
        metadata("", "\"en-US\", \"fr-FR\"");
        resource("en", "{\"a\": \"Here\", \"b\": \"There\"}");
        // Accented letters written as ISO-8859-1 make fr invalid UTF-8, which gives 2010. Only b
        // is reported missing, so fr's key a was still read.
        resource("fr", "{\"a\": \"Voilà, déjà à côté de la fenêtre\"}");

        Map<Integer, List<String>> issues = scan();

        assertTrue(issues.get(2010).get(0).startsWith("the file encoding(ISO-8859"), issues.toString());
        assertEquals(List.of("The key=[b] is missed for [fr-FR] language"), issues.get(2001));
        assertEquals(2, issues.size());
    }

    @Test
    void arraysDropTheFileAndGroupsWithoutMetadataOrEnglishStopEarly() throws Exception {
        resource("en", "{\"a\": \"A\"}");
        resource("fr", "{\"a\": [\"A\"]}");
        // Without metadata.json nothing is reported, the array in fr included.
        assertEquals(Map.of(), scan());

        metadata("", "\"en-US\", \"fr-FR\"");
        // Once metadata exists the group is compared. fr was dropped for its array, so its key a
        // counts as missing.
        assertEquals(Map.of(2001, List.of("The key=[a] is missed for [fr-FR] language")), scan());

        // Removing the en-US entry leaves no English file. The scan then reports only the missing
        // en-US language and compares no keys.
        files.remove(ULocale.US);
        assertTrue(scan().get(2006).get(0).startsWith("The project is configured to support [en-US] language"));
        assertEquals(1, scan().size());
    }
}

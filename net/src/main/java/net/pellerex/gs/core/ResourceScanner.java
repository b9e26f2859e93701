/*
 * Checks one group of per-locale resource files against the project's metadata.json and saves
 * every finding as an Issue on the Context. execute first reads metadata.json into configuration,
 * which holds the configured locales and the web-service flag. For each locale file it then
 * detects the charset, reports an encoding that is neither US-ASCII nor UTF-8, calls the subclass
 * parse, and cuts repeated keys down to one item each. Next it compares the set of locales that
 * have files with the configured locales. If an en-US file exists, it checks keys, translation and
 * placeholders of each configured locale against en-US. Subclasses supply parse and getFormatter.
 */
package net.pellerex.gs.core;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.icu.util.ULocale;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;

import net.pellerex.gs.common.CharsetDetector;
import net.pellerex.gs.common.Locales;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parse and validate resource file
 */
public abstract class ResourceScanner implements Scanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceScanner.class);

    /**
     * Message templates named by severity code: 2006 is used for MissingLocalizedFile issues, 2007
     * for RedundantLocalizedFile issues.
     */
    private static final Template TEMPLATE_2006;
    private static final Template TEMPLATE_2007;

    static {
        // In Mustache, {{#size}} renders its body when size is true and {{^size}} when it is
        // false, so size=true for one locale picks the singular words; for languages "de/fr" with
        // size=false the text reads "[de/fr] languages ... files exist".
        String message2007 = "The project is configured NOT " +
                "to support [{{languages}}] {{#size}}language{{/size}}{{^size}}languages{{/size}}, " +
                "but the localized resource {{#size}}file exists{{/size}}{{^size}}files exist{{/size}} in project";
        TEMPLATE_2007 = Mustache.compiler().compile(new StringReader(message2007));

        String message2006 = "The project is configured to support [{{languages}}] " +
                "{{#size}}language{{/size}}{{^size}}languages{{/size}}, " +
                "but the localized resource {{#size}}file is{{/size}}{{^size}}files are{{/size}} missed";
        TEMPLATE_2006 = Mustache.compiler().compile(new StringReader(message2006));
    }

    /**
     * Text of a key or value together with where it sits in the file. equals and hashCode use the
     * text only and ignore the position, so two keys with the same text on different lines are
     * equal; findDuplicatedKey depends on this.
     */
    public static class ResourceToken {

        private Position position;
        private String text;

        public ResourceToken(String text, Position position) {
            this.text = text;
            this.position = position;
        }

        public Position getPosition() {
            return position;
        }

        public String getText() {
            return text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResourceToken resource = (ResourceToken) o;
            return Objects.equals(text, resource.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(text);
        }

    }

    /**
     * Defaults used until readMetaJson fills them: not a web service and no locales. With no
     * i18nLanguages entry, every locale that has a file, en-US included, is reported as redundant.
     */
    public static class Configuration {

        public boolean isWebService = false;

        public Set<ULocale> locales = ImmutableSet.of();

    }

    /**
     * One key/value entry parsed from a file; equality compares path, key text and value text.
     */
    public static class ResourceItem {

        private Path path;

        private ResourceToken key;

        private ResourceToken value;

        public ResourceItem(Path path, ResourceToken key, ResourceToken value) {
            this.path = path;
            this.value = value;
            this.key = key;
        }

        public Path getPath() {
            return path;
        }

        public ResourceToken getKey() {
            return key;
        }

        public ResourceToken getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResourceItem that = (ResourceItem) o;
            return Objects.equals(path, that.path) &&
                    Objects.equals(key, that.key) &&
                    Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, key, value);
        }

    }

    // the resource table: <resource locale, resource path>
    private Map<ULocale, Path> resources;

    // the group id
    private String groupId;

    /**
     * Changed in place by readMetaJson during execute and read by every locale, key and
     * translation check afterwards.
     */
    private Configuration configuration = new Configuration();

    /**
     * resources maps each locale to its file. groupId is resolved against the project directory,
     * and its parent is taken as the i18n folder.
     */
    public ResourceScanner(String groupId, Map<ULocale, Path> resources) {

        this.resources = resources;
        this.groupId = groupId;

    }

    /**
     * metadata.json must be read before any check, because every check reads configuration. If the
     * file is missing, only a warning is logged and no issue is saved.
     */
    @Override
    public void execute(Context context) {

        LOGGER.info("parsing resource files with groupID: {}", groupId);

        // get the directory path of i18n folder
        Path i18n = context.getProjectDir().resolve(groupId).getParent();

        // metadata.json is looked up one level above the i18n folder. For groupId
        // "app/i18n/{locale}.json" the path becomes <project>/app/i18n/../metadata.json.
        Path metaJson = Paths.get(i18n.toString(), "..", "metadata.json");

        // metadata.json is required in the parent folder of i18n
        if (Files.exists(metaJson)) {
            readMetaJson(metaJson);
        } else {
            LOGGER.warn("metadata.json is missed in folder: {}", i18n.getParent());
            return;// return if metadata.json is missed
        }

        Map<ULocale, List<ResourceItem>> resourcesTable = Maps.newHashMap();

        // parse resource files
        resources.forEach((l, p) -> {

            LOGGER.info("load file: {}", p);

            // null when detection failed with an IOException; isLegalEncoding then returns false,
            // and the null is still passed on to parse.
            Charset charset = detectCharset(p);

            // An encoding issue does not stop processing; the file is still parsed with whatever
            // charset was detected.
            if (!isLegalEncoding(charset)) {
                String message = String.format("the file encoding(%s) isn't appropriate", charset == null ? "unknown" : charset.name());
                Issue issue = Issue.builder()
                        .context(message)
                        .severity(Severity.FileEncodingError)
                        .position(Position.Default)
                        .file(context.relativePath(p))
                        .build();
                context.saveIssue(issue);
            }

            List<ResourceItem> items = parse(l, p, charset);
            // Reports repeated keys and keeps only one item per key and path, so the per-locale
            // maps built later from key text get one entry per key.
            items = findDuplicatedKey(context, items);
            resourcesTable.put(l, items);

        });

        // Live key view of resourcesTable. It holds every locale in resources, because each one
        // was put into the table above.
        Set<ULocale> locales = resourcesTable.keySet();

        // compare the resource files with configuration of metadata.json
        findRedundantLocaleIssue(context, locales);
        // Both locale comparisons run before the en-US check, so locale-level issues are still
        // reported when en-US is absent.
        findMissingLocaleIssue(context, locales);

        // en-US is the reference for all content checks. Without it only an error is logged, and
        // no content issue is produced.
        if (!locales.contains(ULocale.US)) {
            LOGGER.error("the invariant locale is missing, please check the location: {}", groupId);
            return;
        }

        findContentIssue(context, resourcesTable);

    }

    /**
     * Must return a mutable list, because findDuplicatedKey removes elements from it while it
     * works.
     */
    protected abstract List<ResourceItem> parse(ULocale locale, Path resourceFile, Charset charset);

    /**
     * Returns null after logging when the detector throws an IOException.
     */
    protected Charset detectCharset(Path resourceFile) {

        CharsetDetector detector = new CharsetDetector();

        Charset charset = null;

        try {
            charset = detector.detect(resourceFile);
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }

        return charset;

    }

    /**
     * Only US-ASCII and UTF-8 pass. A null charset fails, because equals(null) is false.
     */
    protected boolean isLegalEncoding(Charset charset) {

        if (!Charsets.US_ASCII.equals(charset)
                && !Charsets.UTF_8.equals(charset)) {
            return false;
        }

        return true;
    }

    private List<ResourceItem> findDuplicatedKey(Context context, List<ResourceItem> items) {

        // Keeps the surviving items in the order of their first occurrence.
        List<ResourceItem> refined = Lists.newLinkedList();

        while (!items.isEmpty()) {

            ResourceItem item = items.remove(0);

            List<ResourceItem> duplicatedList = Lists.newArrayList();

            Iterator<ResourceItem> iterator = items.iterator();

            while (iterator.hasNext()) {

                ResourceItem other = iterator.next();

                if (!item.getKey().equals(other.getKey())) {
                    continue;
                }

                if (!item.getPath().equals(other.getPath())) {
                    continue;
                }

                duplicatedList.add(other);
                iterator.remove();
            }

            if (!duplicatedList.isEmpty()) {
                // The head is added last, but the sort puts its line into place among the others.
                duplicatedList.add(item);

                List<Integer> result = duplicatedList.stream()
                        .map(i -> i.getKey().position.getStartLine())
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.toList());

                String message = String.format("Duplicated key=[%1$s] at line: %2$s", item.getKey().getText(), result);

                Issue issue = Issue.builder()
                        .context(message)
                        .severity(Severity.DuplicatedKey)
                        .position(item.getKey().getPosition())
                        .file(context.relativePath(item.getPath()))
                        .build();
                context.saveIssue(issue);

            }

            // The head is kept whether or not it had duplicates.
            refined.add(item);

        }

        return refined;


    }

    /**
     * Reports locales that have files but are not configured. The TreeSet sorts the names, so with
     * files for en-US, de and fr and only en-US and de configured, the message names [fr] with
     * singular wording. The issue is filed against groupId, because it concerns the group rather
     * than one file.
     */
    private void findRedundantLocaleIssue(Context context, Set<ULocale> locales) {

        TreeSet<ULocale> left = Sets.newTreeSet(locales);

        left.removeAll(configuration.locales);

        if (!left.isEmpty()) {

            List<String> localeNames = left.stream()
                    .map(ULocale::toLanguageTag)
                    .collect(Collectors.toList());

            String message = TEMPLATE_2007.execute(ImmutableMap.builder()
                    .put("languages", Joiner.on("/").join(localeNames))
                    .put("size", localeNames.size() == 1)
                    .build());

            //TODO refine position to line and column
            Issue issue = Issue.builder()
                    .context(message)
                    .severity(Severity.RedundantLocalizedFile)
                    .position(Position.Default)
                    .file(groupId)
                    .build();
            context.saveIssue(issue);

        }

    }

    /**
     * Reports configured locales that have no file. With de, fr and ja configured and files only
     * for en-US and de, the message names [fr/ja] in plural wording.
     */
    private void findMissingLocaleIssue(Context context, Set<ULocale> locales) {

        TreeSet<ULocale> right = Sets.newTreeSet(configuration.locales);

        right.removeAll(locales);

        if (!right.isEmpty()) {

            List<String> localeNames = right.stream()
                    .map(ULocale::toLanguageTag)
                    .collect(Collectors.toList());

            String message = TEMPLATE_2006.execute(ImmutableMap.builder()
                    .put("languages", Joiner.on("/").join(localeNames))
                    .put("size", localeNames.size() == 1)
                    .build());

            //TODO refine position to line and column
            Issue issue = Issue.builder()
                    .context(message)
                    .severity(Severity.MissingLocalizedFile)
                    .position(Position.Default)
                    .file(groupId)
                    .build();
            context.saveIssue(issue);

        }

    }

    /**
     * Turns each locale's item list into a map keyed by key text. Collectors.toMap throws
     * IllegalStateException on a repeated key, so this depends on each locale's items having had
     * their duplicates removed already.
     */
    private void findContentIssue(Context context, Map<ULocale, List<ResourceItem>> resourcesTable) {

        List<ResourceItem> invariantResources = resourcesTable.get(ULocale.US);

        Map<String, ResourceItem> invariantTable = invariantResources.stream().collect(Collectors.toMap(x -> x.getKey().getText(), x -> x));

        Map<ULocale, Map<String, ResourceItem>> multiTable = Maps.newHashMap();

        // Every non-US locale is included, configured or not; each check below skips unconfigured
        // locales itself.
        resourcesTable.entrySet().stream()
                .filter(x -> !x.getKey().equals(ULocale.US))
                .forEach(x -> {
                    Map<String, ResourceItem> resourceItemMap = x.getValue().stream().collect(Collectors.toMap(t -> t.getKey().getText(), t -> t));
                    multiTable.put(x.getKey(), resourceItemMap);
                });

        // The checks run in this order. The translation check runs only for projects whose
        // metadata lists WEB_SERVICES. The boolean results are not used here.
        findRedundantKey(context, invariantTable, multiTable);

        findMissingKey(context, invariantTable, multiTable);

        if (configuration.isWebService) {
            findTranslationIssue(context, invariantTable, multiTable);
        }

        findUnmatchedPlaceHolder(context, invariantTable, multiTable);

    }

    /**
     * For each en-US key, collects the configured locales whose map lacks it and saves one
     * MissingKey issue per key at the en-US key's position. A key missing from de and fr gives
     * "The key=[title] is missed for [de/fr] languages", with the locales sorted. Returns true if
     * at least one issue was saved.
     */
    private boolean findMissingKey(Context context, Map<String, ResourceItem> nativeResource, Map<ULocale, Map<String, ResourceItem>> multiResource) {

        boolean issueReported = false;

        for (String key : nativeResource.keySet()) {

            SortedSet<ULocale> locales = Sets.newTreeSet();

            for (Map.Entry<ULocale, Map<String, ResourceItem>> multiItem : multiResource.entrySet()) {

                ULocale locale = multiItem.getKey();

                // Unconfigured locales are left out here; they were already reported as redundant
                // files.
                if (!configuration.locales.contains(locale)) {
                    continue;
                }

                if (!multiItem.getValue().containsKey(key)) {
                    locales.add(locale);
                }

            }

            if (!locales.isEmpty()) {

                ResourceItem item = nativeResource.get(key);

                String template;

                List<String> localeNames = locales.stream().map(ULocale::toLanguageTag).collect(Collectors.toList());

                if (locales.size() == 1) {
                    template = "The key=[%1$s] is missed for [%2$s] language";
                } else {
                    template = "The key=[%1$s] is missed for [%2$s] languages";
                }

                String message = String.format(template, key, Joiner.on("/").join(localeNames));

                Issue issue = Issue.builder()
                        .context(message)
                        .severity(Severity.MissingKey)
                        .position(item.getKey().getPosition())
                        .file(context.relativePath(item.getPath()))
                        .build();
                context.saveIssue(issue);

                issueReported = true;

            }

        }

        return issueReported;

    }

    /**
     * Saves one RedundantKey issue for each key of a configured locale that en-US does not have,
     * placed at the localized key. Returns true if at least one was saved.
     */
    private boolean findRedundantKey(Context context, Map<String, ResourceItem> nativeResource, Map<ULocale, Map<String, ResourceItem>> multiResource) {

        boolean issueReported = false;

        for (Map.Entry<ULocale, Map<String, ResourceItem>> multiItem : multiResource.entrySet()) {

            ULocale locale = multiItem.getKey();

            if (!configuration.locales.contains(locale)) {
                continue;
            }

            Map<String, ResourceItem> mr = multiItem.getValue();

            for (String key : mr.keySet()) {

                if (nativeResource.containsKey(key)) {
                    continue;
                }

                ResourceItem item = mr.get(key);

                String template = "The key=[%1$s] should be removed in localized resource file for [%2$s] language for never been used";

                String message = String.format(template, key, locale.toLanguageTag());

                Issue issue = Issue.builder()
                        .context(message)
                        .severity(Severity.RedundantKey)
                        .position(item.getKey().getPosition())
                        .file(context.relativePath(item.getPath()))
                        .build();
                context.saveIssue(issue);

                issueReported = true;

            }

        }

        return issueReported;

    }

    /**
     * A locale counts as untranslated when its set of value texts equals the en-US set and is not
     * empty. Keys and repeat counts are ignored, so {a="OK", b="OK"} matches an en-US set of {"OK"}.
     */
    private boolean findTranslationIssue(Context context, Map<String, ResourceItem> nativeResource, Map<ULocale, Map<String, ResourceItem>> multiResource) {

        boolean issueReported = false;

        Set<String> nativeValues = nativeResource.values().stream()
                .map(it -> it.getValue().getText())
                .collect(Collectors.toSet());

        for (Map.Entry<ULocale, Map<String, ResourceItem>> multiItem : multiResource.entrySet()) {

            ULocale locale = multiItem.getKey();

            if (!configuration.locales.contains(locale)) {
                continue;
            }

            Map<String, ResourceItem> localizedItems = multiItem.getValue();

            Set<String> localizedValues = localizedItems.values().stream()
                    .map(it -> it.getValue().getText())
                    .collect(Collectors.toSet());

            // The emptiness guard means a locale with no items is never reported as untranslated,
            // even when en-US is empty too.
            if (!localizedValues.isEmpty() && localizedValues.equals(nativeValues)) {

                // localizedValues is non-empty here, so findAny finds an item, and its path names
                // the locale's file.
                Path path = localizedItems.values().stream().findAny().get().getPath();

                String template = "language [%1$s] isn't translated";

                String message = String.format(template, locale.toLanguageTag());

                Issue issue = Issue.builder()
                        .context(message)
                        .severity(Severity.NoTranslationWholeFile)
                        .position(Position.Default)
                        .file(context.relativePath(path))
                        .build();
                context.saveIssue(issue);

                issueReported = true;

            }

        }

        return issueReported;
    }

    /**
     * Compares placeholder counts. getFormatter is applied to each en-US value and to each
     * localized value whose key also exists in en-US, and the two String-to-Integer maps must be
     * equal entry by entry. For example, {"a":1} against {"a":2} differs and is reported at the
     * localized value, quoting the en-US text. The base getFormatter returns null, which
     * Maps.difference does not accept, so subclasses have to override it.
     */
    void findUnmatchedPlaceHolder(Context context, Map<String, ResourceItem> nativeResource, Map<ULocale, Map<String, ResourceItem>> multiResource) {

        Map<String, Map<String, Integer>> formatterMap = Maps.newHashMap();

        for (ResourceItem item : nativeResource.values()) {

            String key = item.getKey().getText();

            String value = item.getValue().getText();

            Map<String, Integer> formatter = getFormatter(value);

            formatterMap.put(key, formatter);

        }

        for (Map.Entry<ULocale, Map<String, ResourceItem>> itemEntry : multiResource.entrySet()) {

            ULocale locale = itemEntry.getKey();

            if (!configuration.locales.contains(locale)) {
                continue;
            }

            // Works on a copy, because calling retainAll on the en-US map's keySet view would
            // delete entries from that map.
            Set<String> keys = Sets.newHashSet(nativeResource.keySet());

            Set<String> foreignKeys = itemEntry.getValue().keySet();

            // Keys found on only one side are left out; the missing-key and redundant-key checks
            // have already reported them.
            keys.retainAll(foreignKeys);

            for (String key : keys) {

                // get the localized item
                ResourceItem item = itemEntry.getValue().get(key);

                String value = item.getValue().getText();

                Map<String, Integer> formatter = getFormatter(value);

                // get the formatter counter
                Map<String, Integer> nativeFormatter = formatterMap.get(key);

                if (!Maps.difference(formatter, nativeFormatter).areEqual()) {

                    String template = "The placeholders for key=[%1$s] are inconsistent between en-US language and [%2$s] resource file, " +
                            "the value of en-US language is \"%3$s\"";

                    String message = String.format(template, key, locale.toLanguageTag(), nativeResource.get(key).getValue().getText());

                    Issue issue = Issue.builder()
                            .context(message)
                            .severity(Severity.UnmatchedPlaceHolder)
                            .position(item.getValue().getPosition())
                            .file(context.relativePath(item.getPath()))
                            .build();
                    context.saveIssue(issue);

                }

            }

        }

    }

    /**
     * Hook for subclasses. It must return a non-null map for findUnmatchedPlaceHolder to work.
     */
    protected Map<String, Integer> getFormatter(String value) {
        return null;
    }

    /**
     * Streams through the JSON and looks at every KEY_NAME event at any depth, matching names
     * case-insensitively. "categories" sets isWebService to true exactly when its array contains
     * "WEB_SERVICES". "i18nLanguages" replaces the locale set with each string converted by
     * Locales.getLocale. A later occurrence of either key overwrites an earlier one. Any
     * exception, such as malformed JSON or a non-string array element, is logged and leaves
     * whatever was set up to that point.
     */
    private void readMetaJson(Path path) {

        try {

            InputStreamReader reader = net.pellerex.gs.common.Files.open(path);

            // Closes the reader when parsing ends, even if parsing throws.
            try (reader) {
                JsonParser parser = Json.createParser(reader);
                // Consumes the first event, the opening of the top-level value.
                parser.next();
                while (parser.hasNext()) {
                    JsonParser.Event ev = parser.next();
                    if (ev == JsonParser.Event.KEY_NAME) {
                        String key = parser.getString();
                        if (key.equalsIgnoreCase("categories")) {
                            // Moves onto START_ARRAY. getArrayStream throws IllegalStateException
                            // if the value is not an array.
                            parser.next();
                            Stream<JsonValue> stream = parser.getArrayStream();
                            Set<String> categories = stream.map(it -> ((JsonString) it).getString()).collect(Collectors.toSet());
                            if (categories.contains("WEB_SERVICES")) {
                                configuration.isWebService = true;
                            } else {
                                configuration.isWebService = false;
                            }
                        } else if (key.equalsIgnoreCase("i18nLanguages")) {
                            parser.next();
                            Stream<JsonValue> stream = parser.getArrayStream();
                            Set<ULocale> languages = stream.map(it -> ((JsonString) it).getString())
                                    .map(Locales::getLocale).collect(Collectors.toSet());
                            configuration.locales = languages;
                        }
                    }
                }
            }


        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }

    }

}

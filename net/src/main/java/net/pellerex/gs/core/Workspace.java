/*
 * Base for a project scan. run tags log output with the thread id, calls the subclass execute with
 * the injected Context, logs any exception, and always calls context.quit afterwards. It also
 * groups resource files: getResourceFileByFilename derives a group id, a locale and a path from a
 * file name, and addResourceGroup stores them in fileCache.resourceGroup, keyed by group id, with
 * one path per locale. Subclasses decide through categorize which files count as resources.
 */
package net.pellerex.gs.core;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.ibm.icu.util.ULocale;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.pellerex.gs.common.Locales;
import net.pellerex.gs.common.Triple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class Workspace {

    private static final Logger LOGGER = LoggerFactory.getLogger(Workspace.class);

    /**
     * Lower-cased file names accepted as English. A name that maps to en-US is taken only if it is
     * in this set.
     */
    public static final Set<String> ENGLISH_LOCALE = ImmutableSet.of("en", "en_us", "en-us");

    /**
     * Replaces the locale part of a file name to form a group id, so "app/i18n/de.json" belongs to
     * group ".../{locale}.json".
     */
    public static final String LOCALE_MARK = "{locale}";

    // dependency injection
    @Inject
    private Context context;

    protected FileCache fileCache = new FileCache();

    void run() {

        // Puts the thread id into the logging MDC under "tid", so log lines written during execute
        // can show it.
        MDC.put("tid", String.valueOf(Thread.currentThread().getId()));

        try {
            this.execute(context);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            // Runs in finally, so the context is quit even when execute throws.
            context.quit();
        }

    }

    public abstract boolean categorize(Path resourceFile);

    protected abstract void execute(Context context);

    /**
     * Adds the file to the map for its group, creating the map on first use. computeIfAbsent keeps
     * the first path recorded for a locale, so a later file with the same locale in the same group
     * is ignored.
     */
    public void addResourceGroup(Triple<String, ULocale, Path> resourceFile) {

        Map<ULocale, Path> files = fileCache.resourceGroup.get(resourceFile.left);
        if (files != null) {
            files.computeIfAbsent(resourceFile.middle, k -> resourceFile.right);
        } else {
            files = new HashMap<>();
            files.put(resourceFile.middle, resourceFile.right);
            fileCache.resourceGroup.put(resourceFile.left, files);
        }

    }

    /**
     * Uses the base file name as a locale name and the lower-cased extension to build the group
     * path folder/{locale}.ext, stored as context.relativePath of that path. For "DE.JSON" the
     * group ends in "{locale}.json". Returns null when the name maps to en-US without being one of
     * ENGLISH_LOCALE.
     */
    protected Triple<String, ULocale, Path> getResourceFileByFilename(Path path) {

        String key = Files.getNameWithoutExtension(path.toString());

        String ext = Files.getFileExtension(path.toString()).toLowerCase();

        Path folder = path.getParent();

        Triple<String, ULocale, Path> resourceFile = null;

        ULocale locale = Locales.getLocale(key);

        if (!locale.equals(ULocale.US) || ENGLISH_LOCALE.contains(key.toLowerCase())) {
            Path group = folder.resolve(String.format("%s.%s", LOCALE_MARK, ext));
            String groupId = context.relativePath(group);
            resourceFile = Triple.of(groupId, locale, path);
        }

        return resourceFile;

    }

}

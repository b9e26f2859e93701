/*
 * Holds the source files and the resource files grouped by a string key, one path per locale.
 */
package net.pellerex.gs.core;

import com.ibm.icu.util.ULocale;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileCache {
    public Set<Path> sourceFiles = new HashSet<>();
    public Map<String, Map<ULocale, Path>> resourceGroup = new HashMap<>();
}

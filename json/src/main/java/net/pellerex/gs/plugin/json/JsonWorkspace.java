/*
 * Accepts .json files, with the extension matched case-insensitively, that resolve to a resource
 * file, and groups them by group id. It then runs one JsonScanner per group over that group's
 * locale-to-path map.
 */
package net.pellerex.gs.plugin.json;

import com.google.common.io.Files;
import com.ibm.icu.util.ULocale;

import java.nio.file.Path;
import java.util.Map;

import net.pellerex.gs.common.Triple;
import net.pellerex.gs.core.Context;
import net.pellerex.gs.core.Workspace;

public class JsonWorkspace extends Workspace {
    @Override
    public boolean categorize(Path path) {
        String ext = Files.getFileExtension(path.toString()).toLowerCase();
        if (!ext.equals("json")) {
            return false;
        }
        // A null lookup rejects the file even though its extension matched.
        Triple<String, ULocale, Path> resourceFile = getResourceFileByFilename(path);
        if (resourceFile != null) {
            addResourceGroup(resourceFile);
            return true;
        }
        return false;
    }

    @Override
    protected void execute(Context context) {
        for (Map.Entry<String, Map<ULocale, Path>> entry : fileCache.resourceGroup.entrySet()) {
            String groupId = entry.getKey();
            JsonScanner scanner = new JsonScanner(groupId, entry.getValue());
            scanner.execute(context);
        }
    }
}

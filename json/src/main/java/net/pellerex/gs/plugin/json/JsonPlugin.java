/*
 * Registers the JSON resource format as a plugin, handing out a new JsonWorkspace on each call.
 */
package net.pellerex.gs.plugin.json;

import net.pellerex.gs.Plugin;
import net.pellerex.gs.core.Workspace;

public class JsonPlugin implements Plugin {
    public String getName() {
        return "JSON";
    }

    @Override
    public Workspace getWorkspace() {
        return new JsonWorkspace();
    }
}

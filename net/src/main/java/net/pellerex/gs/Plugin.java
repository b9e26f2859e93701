/*
 * Supplies a named Workspace that BootstrapModule discovers through ServiceLoader.
 */
package net.pellerex.gs;

import net.pellerex.gs.core.Workspace;

public interface Plugin {

    public String getName();

    public Workspace getWorkspace();
}

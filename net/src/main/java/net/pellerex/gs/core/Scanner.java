/*
 * Contract for a check that runs once against a Context, such as ResourceScanner.
 */
package net.pellerex.gs.core;

public interface Scanner {

    void execute(Context context);

}

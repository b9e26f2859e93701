/*
 * Guice module that wires a scan run. It finds every Plugin on the classpath through ServiceLoader
 * and binds each plugin's Workspace into a String-keyed map under the upper-cased plugin name. It
 * also binds one Context and one Executor, built from the project directory, the two report paths
 * and the Setting's skip patterns.
 */
package net.pellerex.gs;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.pellerex.gs.core.Context;
import net.pellerex.gs.core.Executor;
import net.pellerex.gs.core.Workspace;

public class BootstrapModule extends AbstractModule {

    private Path projectDir;

    private Path reportFile;

    private Path summaryFile;

    private Setting setting;

    public BootstrapModule(Path projectDir, Path reportFile, Path summaryFile, Setting setting) {
        this.projectDir = projectDir;
        this.setting = setting;
        this.reportFile = reportFile;
        this.summaryFile = summaryFile;
    }

    @Override
    protected void configure() {

        MapBinder<String, Workspace> binder = MapBinder.newMapBinder(
                binder(), String.class, Workspace.class);

        ServiceLoader<Plugin> modules = ServiceLoader.load(Plugin.class);
        for (Plugin module : modules) {
            // Two plugins whose names differ only in case produce the same key, and MapBinder
            // rejects duplicate keys by default when the injector is built.
            binder.addBinding(module.getName().toUpperCase()).toInstance(module.getWorkspace());
        }
        bind(Context.class).toInstance(new Context(projectDir));
        // getSkipPaths adds the built-in skip globs to the Setting and turns every entry into
        // folder and file patterns anchored at the project directory.
        bind(Executor.class).toInstance(new Executor(projectDir, reportFile, summaryFile, setting.getSkipPaths(projectDir.toFile())));
    }
}

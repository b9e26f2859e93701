/*
 * Shared run state for workspaces: the project root plus two callbacks that Executor registers
 * before any workspace starts; saveIssue and quit only forward to them.
 */
package net.pellerex.gs.core;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Context {
    private static final Logger LOGGER = LoggerFactory.getLogger(Context.class);

    private Path projectDir;
    private Consumer<Issue> reportAction;
    private Runnable quitAction;

    public Context(Path projectDir) {
        this.projectDir = projectDir;
    }

    public Path getProjectDir(){ return projectDir; }

    public void saveIssue(Issue issue){
        reportAction.accept(issue);
    }

    public void quit(){
        quitAction.run();
    }

    /**
     * E.g. "/p/src/A.java" under "/p" becomes "src/A.java"; a path relativize rejects, such as one
     * on another drive, is kept whole, and backslashes always become slashes.
     */
    public String relativePath(Path path){
        Path related;
        try {
            related = projectDir.relativize(path);
        } catch (IllegalArgumentException e) {
            related = path;
        }

        return related.toString().replace('\\', '/');
    }

    void registerReportAction(Consumer<Issue> consumer){
        this.reportAction = consumer;
    }

    void registerTerminalAction(Runnable runnable){
        quitAction = runnable;
    }
}

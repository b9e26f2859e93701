/*
 * Runs an analysis in two phases: it first walks the project tree and offers each visible,
 * size-limited, unfiltered file to the injected workspaces until one accepts it, then runs every
 * workspace on a background pool. Workspaces report through the Context callbacks, which only
 * queue events; the calling thread alone takes and runs those events, so the Reporter is used by
 * one thread. A countdown of unfinished workspaces, or a terminate flag set by the shutdown hook,
 * ends the loop, after which leftover events are drained and the report is closed.
 */
package net.pellerex.gs.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;

import net.pellerex.gs.Constants;
import net.pellerex.gs.common.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Executor.class);
    private static final ExecutorService ASYNC_POOL;

    static {
        // The common pool is used only when it has more than one worker; otherwise a dedicated
        // single thread runs the workspaces one after another.
        if (ForkJoinPool.getCommonPoolParallelism() > 1)
            ASYNC_POOL = ForkJoinPool.commonPool();
        else
            ASYNC_POOL = Executors.newSingleThreadExecutor();
    }

    private final Path projectDir;
    private final Path reportFile;
    private final Path summaryFile;
    private Reporter reporter;
    /**
     * Workspaces not yet finished; set in parseAll and decremented only by events run on the loop
     * thread.
     */
    private volatile AtomicInteger count = new AtomicInteger(0);
    private volatile AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Unbounded, so post never waits for space; workspace threads and the shutdown hook produce,
     * the loop in parseAll consumes.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Pattern> folderFilter;
    private final List<Pattern> fileFilter;
    private Thread shutdownHook;
    private long fileNumber = 0;

    @Inject
    private Map<String, Provider<Workspace>> workspaces;

    @Inject
    private Context context;

    public Executor(Path projectDir, Path reportFile, Path summaryFile, Pair<List<Pattern>, List<Pattern>> filter) {
        this.projectDir = projectDir;
        this.reportFile = reportFile;
        this.summaryFile = summaryFile;
        this.folderFilter = filter.first;
        this.fileFilter = filter.second;
        // The hook captures the constructing thread, so that thread must be the one that later
        // calls execute.
        setShutdownHook();
    }

    public void execute(){
        // Scanning completes before any workspace runs, so each workspace starts with all the
        // files it accepted during the walk.
        scanProjectDir();
        parseAll();
    }

    private void scanProjectDir() {
        try {
            Files.walkFileTree(projectDir.normalize(),  new IndexFileVisitor());
        }catch (IOException e){
            LOGGER.error(e.getMessage(), e);
            // If the scan fails, the JVM exits; the hook is removed first, since it would wait for
            // this very thread.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            System.exit(-1);
        }
    }

    private void parseAll(){
        context.registerReportAction(this::postIssue);
        context.registerTerminalAction(this::postTerminated);

        // Set before any workspace starts, and each quit lowers it by one; with no workspaces it
        // is zero and the loop below is skipped.
        count.set(workspaces.size());
        try {
            reporter = new Reporter(reportFile.toFile(), summaryFile.toFile());
            for (Map.Entry<String, Provider<Workspace>> entry : workspaces.entrySet()) {
                LOGGER.info("Plugin: {}", entry.getKey());
                Workspace workspace = entry.getValue().get();
                ASYNC_POOL.execute(workspace::run);
            }

            while (!isTerminal()){
                try {
                    // Events run here one at a time; take blocks until a workspace or the hook
                    // posts something.
                    queue.take().run();
                }catch (InterruptedException e){
                    LOGGER.error(e.getMessage(), e);
                }
            }

            if(!ASYNC_POOL.isShutdown()){
                ASYNC_POOL.shutdown();
            }

            // Events posted after the loop stopped, e.g. issues queued behind the hook's terminate
            // event, are still written before the report is closed.
            Runnable event;
            while ((event = queue.poll()) != null){
                event.run();
            }
        }catch (Exception e){
            LOGGER.error(e.getMessage(), e);
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            System.exit(1);
        }finally {
            // The file count is set right before close because close writes the summary.
            if(reporter != null){
                reporter.setFilesNumber(fileNumber);
                reporter.close();
            }
        }
    }

    void postIssue(Issue issue){
        LOGGER.debug(issue.toString());
        post(() -> reporter.writeIssue(issue));
    }

    void postTerminated(){
        LOGGER.trace("exit \"thread {}\"", Thread.currentThread().getId());
        // The decrement is itself queued, so it runs after every issue this workspace posted
        // earlier.
        post(() -> count.decrementAndGet());
    }

    private void post(Runnable event){
        try{
            queue.put(event);
        }catch (InterruptedException e){
            LOGGER.error(e.getMessage(), e);
        }
    }

    private boolean isTerminal() {
        return count.get() == 0 || terminated.get();
    }

    private void setShutdownHook(){
        final Thread mainThread = Thread.currentThread();
        // On JVM shutdown, e.g. Ctrl+C, queues a terminate event and waits for the main thread, so
        // the loop stops, drains the queue and closes the report before the JVM halts.
        Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(() -> {
                    post(() -> terminated.set(true));
                    try {
                        mainThread.join();
                    }catch (InterruptedException e){
                        LOGGER.error(e.getMessage(), e);
                    }
                }
        ));
    }

    private class IndexFileVisitor extends SimpleFileVisitor<Path>{

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // Names starting with a dot are skipped, as well as directories the OS marks hidden,
            // except the project directory itself.
            boolean isRoot = dir.equals(projectDir.normalize());
            String name = dir.getFileName().toString().toLowerCase();
            if(!isRoot && name.startsWith(".")){
                return FileVisitResult.SKIP_SUBTREE;
            }

            try {
                if(!isRoot && Files.isHidden(dir)){
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }catch (IOException e){
                LOGGER.error("fail to access '{}'", dir);
                return FileVisitResult.SKIP_SUBTREE;
            }

            // Filter patterns must match the whole normalized path string, not just the folder
            // name.
            boolean isSkip = false;
            Path path = dir.normalize();
            for(Pattern pattern : folderFilter){
                if(pattern.matcher(path.toString()).matches()){
                    isSkip = true;
                    break;
                }
            }

            return isSkip ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            LOGGER.error("can't access '{}'", file);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            try {
                // Hidden files, files above Constants.MAX_FILE_SIZE and files whose size cannot be
                // read are skipped without a log entry.
                if (Files.isHidden(file) || Files.size(file) > Constants.MAX_FILE_SIZE) {
                    return FileVisitResult.CONTINUE;
                }
            }catch (IOException e){
                return FileVisitResult.CONTINUE;
            }

            boolean isSkip = false;
            Path path = file.normalize();
            for(Pattern pattern : fileFilter){
                if(pattern.matcher(path.toString()).matches()){
                    isSkip = true;
                    break;
                }
            }

            if(!isSkip){
                // Workspaces are asked in map order and the first to accept the file claims it; a
                // file no workspace accepts is not counted.
                for(Provider<Workspace> workspaceProvider : workspaces.values()){
                    Workspace workspace = workspaceProvider.get();
                    if (workspace.categorize(path)) {
                        fileNumber++;
                        break;
                    }
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }
}

/*
 * Entry point of the scanner. main prints the version and applies any severity override taken from
 * the environment. It then parses the command line, configures logback from the chosen level and
 * file, and builds a Guice injector from BootstrapModule. Finally it runs the injected Executor
 * and prints garbage-collection and memory figures. Logging is set up only after CommandLine's
 * constructor returns, so any config download happens before the log file exists.
 */
package net.pellerex.gs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.text.DecimalFormat;

import net.pellerex.gs.core.Executor;
import net.pellerex.gs.core.Severity;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Radar {

    public static void main(String[] args) {
        System.out.printf("Globalization Radar %s - by Example team\n\n", Constants.VERSION);

        // Runs before any parsing, so the override is in place for the whole scan. The variable's
        // value must be a Severity.Level constant name, or Enum.valueOf throws
        // IllegalArgumentException.
        redefineErrorCode();

        Radar instance = new Radar();

        Injector injector = instance.parseArgs(args);
        instance.execute(injector);
    }

    private Injector parseArgs(String[] args) {
        CommandLine cli = new CommandLine(args);

        setLogger(cli.getLogFile(), cli.getLogLevel());

        Path projectDir = cli.getProjectDir().toPath().normalize();
        Path reportFile = cli.getDetailFile().toPath();
        Path summaryFile = cli.getSummaryFile().toPath();
        Setting configuration = cli.getConfiguration();

        return Guice.createInjector(new BootstrapModule(projectDir, reportFile, summaryFile, configuration));
    }

    private void execute(Injector injector) {
        Executor executor = injector.getInstance(Executor.class);
        executor.execute();

        printMemoryStats();
    }

    /**
     * Sets the level on the net.pellerex.gs logger rather than on the true root logger. When a log
     * file is given, it also attaches a file appender that overwrites the file on each run.
     */
    private void setLogger(File logFile, int level) {
        Level lv;
        switch (level) {
            case 0:
                lv = Level.OFF;
                break;
            case 1:
                lv = Level.ERROR;
                break;
            case 2:
                lv = Level.WARN;
                break;
            case 3:
                lv = Level.INFO;
                break;
            case 4:
                lv = Level.DEBUG;
                break;
            case 5:
                lv = Level.TRACE;
                break;
            default:
                lv = Level.ALL;
        }

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = loggerContext.getLogger("net.pellerex.gs");
        root.setLevel(lv);

        if (logFile != null) {
            logFile = logFile.getAbsoluteFile();
            System.out.println(String.format("--- LOG will be saved to '%s' ---", logFile));

            FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
            fileAppender.setContext(loggerContext);
            fileAppender.setName("FILE");
            fileAppender.setFile(logFile.toString());
            fileAppender.setAppend(false);

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(loggerContext);
            encoder.setPattern("%r [thread-%X{tid}] %level %logger - %msg%n");
            // The encoder is started before it is attached so that the appender starts with a
            // working encoder.
            encoder.start();

            fileAppender.setEncoder(encoder);
            fileAppender.start();
            root.addAppender(fileAppender);
        }

        // Only the calling thread gets a tid in the MDC, so log lines from other threads show an
        // empty thread id unless they set their own.
        MDC.put("tid", String.valueOf(Thread.currentThread().getId()));
    }

    private static void redefineErrorCode() {
        String redundantKey = System.getenv(Constants.ERROR.RedundantKey);
        if (redundantKey != null) {
            Severity.RedundantKey.setLevel(Severity.Level.valueOf(redundantKey));
        }
    }

    private static void printMemoryStats() {
        long totalGarbageCollections = 0;
        long garbageCollectionTime = 0;

        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();
            // A collector reports -1 when its count is undefined, so negative values are left out
            // of the total.
            if (count >= 0) {
                totalGarbageCollections += count;
            }

            long time = gc.getCollectionTime();
            if (time > 0) {
                garbageCollectionTime += time;
            }
        }

        StringBuilder sb = new StringBuilder();

        sb.append("\n---- gc statistics ----");
        sb.append("\n- total collections: " + totalGarbageCollections);
        sb.append("\n- total collection time: " + formatTime(garbageCollectionTime));
        Runtime runtime = Runtime.getRuntime();
        sb.append("\n- total memory: " + printMem(runtime.totalMemory()));
        sb.append("\n");

        System.out.println(sb.toString());
    }

    /**
     * Scales a byte count for display. Below 1024 the raw number is printed, and below 1 MiB the
     * value is in KiB with no unit suffix. For example, 5242880 bytes gives 5M and 1610612736
     * gives 1.5G.
     */
    private static String printMem(long bytes) {
        double dbytes = bytes;
        DecimalFormat df = new DecimalFormat("#.##");
        if (dbytes < 1024) {
            return df.format(bytes);
        }
        if (dbytes < 1048576) {
            return df.format(dbytes / 1024);
        }
        if (dbytes < 1073741824) {
            return df.format(dbytes / 1024 / 1024) + "M";
        }
        if (dbytes < 1099511627776L) {
            return df.format(dbytes / 1024 / 1024 / 1024) + "G";
        }
        return "Too big to show you";
    }

    /**
     * Formats milliseconds as hours:minutes:seconds without zero padding; for example, 3723500 ms
     * gives 3723 s, then 62 min and 3 s, then 1 hr and 2 min, so the result is "1:2:3".
     */
    private static String formatTime(long millis) {
        long sec = millis / 1000;
        long min = sec / 60;
        sec = sec % 60;
        long hr = min / 60;
        min = min % 60;
        return hr + ":" + min + ":" + sec;
    }

}

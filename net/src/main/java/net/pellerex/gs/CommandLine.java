/*
 * Parses the command line with argparse4j into the project directory, the log level and log file,
 * and the detail and summary report locations, creating their parent directories as it goes. It
 * also settles the scan Setting through one of three subcommands: load names a YAML file, choose
 * downloads a category's YAML into a temp file, and rule builds a Setting from --skip values. The
 * constructor does all of the parsing and can end the JVM on bad input. The getters then expose
 * the results, and getConfiguration reads the YAML lazily on its first call.
 */
package net.pellerex.gs;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import net.pellerex.gs.common.Files;
import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Argument;
import net.sourceforge.argparse4j.inf.ArgumentGroup;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.yaml.snakeyaml.Yaml;

final class CommandLine {

    private File projectDir;
    private int levelNumber;

    private File logFile;
    private File detailFile;
    private File summaryFile;
    /**
     * Set by the load or choose subcommand and read by getConfiguration unless the rule subcommand
     * already built configuration.
     */
    private File configFile;

    /**
     * Non-null only after the rule subcommand, or after the first successful getConfiguration
     * call.
     */
    private Setting configuration;

    CommandLine(String[] args) {

        ArgumentParser parser = ArgumentParsers.newFor(Constants.APP_NAME).singleMetavar(true).build().defaultHelp(true);

        //1. Add arguments and argument groups
        Argument project = parser.addArgument("-p", "--project")
                .required(true)
                .help("project directory")
                .type(Arguments.fileType().verifyIsDirectory());

        ArgumentGroup report = parser.addArgumentGroup("report option");
        Argument detail = report.addArgument("-d", "--detail").help("issue details file location").type(Arguments.fileType());
        Argument summary = report.addArgument("-s", "--summary").help("issue summary file location").type(Arguments.fileType());

        ArgumentGroup logGrp = parser.addArgumentGroup("log option");
        // Accepts integers 0 to 5 inclusive and defaults to 3; Radar.setLogger maps 0 to OFF and 5
        // to TRACE, so 3 means INFO.
        Argument level = logGrp.addArgument("-l", "--level").help("log level").type(Integer.class).setDefault(3).choices(Arguments.range(0, 5));
        Argument log = logGrp.addArgument("-g", "--log").help("log file location").type(Arguments.fileType());

        //2. Add subcommands
        Subparsers subparsers = parser.addSubparsers().title("rules").metavar("COMMAND").help("rules definition");

        //2.1 load rules from file
        Subparser f = subparsers.addParser("load", true).help("load rule from config file").setDefault("which", Which.LOAD);
        Argument file = f.addArgument("file").metavar("FILE").help("rule file location")
                .type(Arguments.fileType().verifyIsFile());

        //2.2 choose rules from category
        Subparser c = subparsers.addParser("choose", true).help("load rules from repo").setDefault("which", Which.CHOOSE);
        final Argument category = c.addArgument("category").metavar("CATEGORY").help("category from repo");

        //2.3 specify rules from arguments
        Subparser o = subparsers.addParser("rule", true).help("load rules from arguments").setDefault("which", Which.RULE);
        Argument ruleSkips = o.addArgument("--skip").nargs("*").help("skip path/directory during scanning");

        try {
            Namespace namespace = parser.parseArgs(args);

            projectDir = namespace.get(project.getDest());

            levelNumber = namespace.get(level.getDest());

            logFile = namespace.get(log.getDest());
            // Creating the log file's parent directory now means opening the log file later does
            // not fail on a missing folder.
            if (logFile != null) {
                checkDir(logFile.getAbsoluteFile().getParentFile());
            }

            // Reports default to APP_HOME/.tmp/detail.csv and APP_HOME/.tmp/summary.csv, and the
            // .tmp directory is created only when one of these defaults is used.
            File temp = new File(Constants.APP_HOME, Constants.TMP_DIR);
            detailFile = namespace.get(detail.getDest());
            if (detailFile == null) {
                checkDir(temp);
                detailFile = new File(temp, "detail.csv");
            } else {
                checkDir(detailFile.getAbsoluteFile().getParentFile());
            }

            summaryFile = namespace.get(summary.getDest());
            if (summaryFile == null) {
                checkDir(temp);

                summaryFile = new File(temp, "summary.csv");
            } else {
                checkDir(summaryFile.getAbsoluteFile().getParentFile());
            }

            // Each subparser stores its own Which constant under the key which, so this value
            // identifies the subcommand that was given.
            Which which = namespace.get("which");
            switch (which) {
                case LOAD:
                    configFile = namespace.get(file.getDest());
                    break;
                case CHOOSE:
                    String name = namespace.get(category.getDest());
                    if (name != null) {
                        try {
                            // Only network or file-write failures reach the catch; a non-200 reply
                            // is not an error because a default config is written instead.
                            downloadConfigureFile(name);
                        } catch (IOException ex) {
                            System.out.println(String.format("Can not find category named: %s", name));

                            System.out.println("If none of the options fits your project, please define your rules in parameters, e.g. \n" +
                                    "g11nRadar([projectDir: \"${projectDir}\", rule: [\n" +
                                    "\tskip: ['**/3rdparty/', '**/*.d.ts'],\n" +
                                    "\tlocale: ['en-US', 'ja-JP', 'fr-FR']\n" +
                                    "\t]\n" +
                                    "])");

                            ex.printStackTrace();
                            // Exits with status 1 after printing guidance, so the constructor
                            // never returns without a config file in choose mode unless the
                            // category was null.
                            System.exit(1);
                        }
                    }
                    break;
                case RULE:
                    ArrayList<String> skips = namespace.get(ruleSkips.getDest());
                    // Rule mode builds the Setting directly, so getConfiguration never reads a
                    // file, and incremental is forced to false.
                    configuration = new Setting();
                    configuration.setIncremental(false);
                    if (skips != null) {
                        // Repeated --skip values collapse in the set, and setSkip then prefixes
                        // each plain entry with glob:.
                        configuration.setSkip(Sets.newHashSet(skips));
                    }
                    break;
            }

        } catch (ArgumentParserException e) {
            // The help screen also arrives as this exception; it exits with the same status but
            // prints no stack trace.
            if (!HelpScreenException.class.isInstance(e)) {
                e.printStackTrace();
            }
            System.exit(-1);
        }
    }

    File getProjectDir() {
        // Returned in absolute form, so a relative argument resolves against the working
        // directory.
        return projectDir.getAbsoluteFile();
    }

    int getLogLevel() {
        return levelNumber;
    }

    File getLogFile() {
        return logFile;
    }

    File getDetailFile() {
        return detailFile.getAbsoluteFile();
    }

    File getSummaryFile() {
        return summaryFile.getAbsoluteFile();
    }

    /**
     * Loads the YAML config file into a Setting on the first call and caches it. An unreadable
     * file leaves configuration null and ends in the fail to get configuration exception, while a
     * read error is rethrown as a RuntimeException carrying only its message.
     */
    public Setting getConfiguration() {
        if (configuration == null) {
            if (configFile.canRead()) {
                Yaml yaml = new Yaml();
                try (InputStreamReader reader = Files.open(configFile.toPath())) {
                    configuration = yaml.loadAs(reader, Setting.class);
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        if (configuration == null) {
            throw new RuntimeException("fail to get configuration");
        }
        return configuration;
    }


    /**
     * Creates dir along with any missing parents. It throws if creation fails or if the path
     * exists but is not a directory, so a bad report or log location fails here before any
     * scanning starts.
     */
    private void checkDir(@Nonnull final File dir) {
        if (!dir.exists()) {
            boolean ok = dir.mkdirs();
            if (!ok) {
                throw new RuntimeException("fail to create directory: [" + dir + "]");
            }
        } else {
            if (!dir.isDirectory()) {
                throw new RuntimeException("[" + dir + "] isn't directory");
            }
        }
    }

    private static enum Which {
        LOAD,
        CHOOSE,
        RULE
    }

    /**
     * Fetches the rule file for a named category into a fresh temp file and points configFile at
     * it. All whitespace is removed and the name is lower-cased, so "Angular JS" becomes
     * angularjs. The resulting URL is BASE_URL/conf/angularjs/radar.yml.
     */
    private void downloadConfigureFile(String category) throws IOException {
        String folder = category.replaceAll("\\s+", "").toLowerCase();

        OkHttpClient client = new OkHttpClient.Builder().callTimeout(Duration.ofMinutes(2)).build();

        configFile = File.createTempFile("radar", ".yml");
        // The downloaded config is removed when the JVM exits normally, so it lasts only for this
        // run.
        configFile.deleteOnExit();

        HttpUrl.Builder httpBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        httpBuilder.addPathSegment("conf");
        // addPathSegments splits on '/', so a category name containing slashes adds nested path
        // segments.
        httpBuilder.addPathSegments(folder);
        httpBuilder.addPathSegments("radar.yml");
        HttpUrl url = httpBuilder.build();
        System.out.println("start to download config file: " + url.toString());

        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            // Only status 200 counts as found; any other status, redirects that fail included,
            // falls back to the default config below.
            if (response.code() == 200) {
                BufferedSource bufferedSource = response.body().source();

                try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(configFile))) {
                    bufferedSink.writeAll(bufferedSource);
                }


            } else {
                System.out.println("config file isn't found, default config is used");

                // The fallback skips the glob '**' and has empty locale and string rules, so the
                // scan effectively covers no files.
                String defaultValue = "skip:\n" +
                    "  - '**'\n" +
                    "rules:\n" +
                    "  locales: []\n" +
                    "  strings: []";
                InputStream stream = new ByteArrayInputStream(defaultValue.getBytes());
                java.nio.file.Files.copy(stream,
                        configFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);

                stream.close();
            }
        }
    }
}

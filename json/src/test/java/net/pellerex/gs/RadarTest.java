/*
 * Starts the CLI in a child JVM on a small project laid out in a temporary folder. Each test
 * checks the exit code, the merged console output and the JSON files the CLI writes. layProject
 * rebuilds the tree before each test. run launches the process with that folder as its working
 * folder and keeps the console text in output for the assertions. Runs without -d or -s leave the
 * report and the summary in .tmp/detail.csv and .tmp/summary.csv under it.
 */
package net.pellerex.gs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CLI in a JVM of its own, as a user starts it.
 */
class RadarTest {

    @TempDir
    Path dir;

    private Path project;

    private String output;

    @BeforeEach
    void layProject() throws Exception {
        project = dir.resolve("project");
        // The app group declares three languages. de-DE has no file and ja is not declared, so
        // both give issues. fr lacks menu.open, adds extra and drops {{name}}.
        write("app/metadata.json", "{\"categories\": [\"WEB_SERVICES\"], \"i18nLanguages\": [\"en-US\", \"fr-FR\", \"de-DE\"]}");
        write("app/i18n/en.json", "{\"hi\": \"Hi {{name}}\", \"menu\": {\"open\": \"Open\"}}");
        write("app/i18n/fr.json", "{\"hi\": \"Salut\", \"extra\": \"X\"}");
        write("app/i18n/ja.json", "{\"hi\": \"Hi {{name}}\", \"menu\": {\"open\": \"Open\"}}");
        // This is the only file that a skip of build/ removes, so a full scan counts 6 files and a
        // skipped one counts 5.
        write("build/i18n/en.json", "{\"a\": \"A\"}");
        write("other/i18n/en.json", "{\"a\": \"A\"}");
        write("other/i18n/fr.json", "{\"b\": \"B\"}");
        write("package.json", "{\"name\": \"x\"}");
    }

    private Path write(String name, String text) throws Exception {
        Path path = project.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    private int run(Map<String, String> env, List<String> options, String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, so the child runs the classes
        // under test. Options go before the main class, so they reach the JVM itself, as -D
        // properties do.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(options);
        command.add(Radar.class.getName());
        // relative to the working folder, and not normalized, as a user may give it
        command.addAll(List.of("-p", "./" + dir.relativize(project)));
        command.addAll(List.of(args));
        File out = dir.resolve("output.txt").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out);
        builder.environment().putAll(env);
        Process process = builder.start();
        // a run that hangs is ended and fails
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // Kills the child if the wait timed out. The second wait makes sure the process is gone
        // before the output file is read.
        process.destroyForcibly().waitFor();
        output = Files.readString(out.toPath());
        return ended ? process.exitValue() : -1;
    }

    private static JsonObject read(Path file) throws Exception {
        return Json.createReader(new StringReader(Files.readString(file))).readObject();
    }

    /**
     * Maps each issue code to its severity. When a code occurs more than once, the first severity
     * is kept, so duplicate codes don't make toMap throw.
     */
    private static Map<Integer, String> codes(JsonObject report) {
        return report.getJsonArray("issues").stream().map(JsonValue::asJsonObject)
                .collect(Collectors.toMap(i -> i.getInt("code"), i -> i.getString("severity"), (a, b) -> a));
    }

    @Test
    void ruleJobWritesTheReport() throws Exception {
        Path report = dir.resolve("report.json");
        assertEquals(0, run(Map.of(), List.of(), "-d", report.toString(), "rule", "--skip", "build/"), () -> output);

        assertTrue(output.startsWith("Globalization Radar " + Constants.VERSION + " "), output);
        JsonObject json = read(report);
        // 2001 is fr's missing menu.open and 2002 its extra key. 2006 is de-DE with no file, 2007
        // the undeclared ja, and 2008 the lost {{name}}. Of these, only 2002 is a warning.
        assertEquals(Set.of(2001, 2002, 2006, 2007, 2008), codes(json).keySet());
        assertEquals("warning", codes(json).get(2002));
        assertEquals(5, json.getInt("files"));
        assertEquals(4, json.getInt("errors"));
        assertEquals(1, json.getInt("warnings"));
    }

    @Test
    void projectFolderNamedWithADotIsScanned() throws Exception {
        // run builds -p from the project field, so after the move it passes ./.project. Six files
        // means the dot-named folder is still scanned.
        project = Files.move(project, dir.resolve(".project"));
        assertEquals(0, run(Map.of(), List.of(), "rule"));
        assertEquals(6, read(dir.resolve(".tmp/detail.csv")).getInt("files"));
    }

    @Test
    void reportThatCannotBeWrittenEndsTheRunWithAnError() throws Exception {
        // Pointing -d at the working folder itself makes the report write fail. That must give
        // exit code 1 and the open error's message.
        assertEquals(1, run(Map.of(), List.of(), "-d", dir.toString(), "rule"), () -> output);
        assertTrue(output.contains("(Is a directory)"), output);
    }

    @Test
    void logOptionsAndRedundantKeyLevel() throws Exception {
        Path log = dir.resolve("logs/radar.log");
        // The environment entry radar.2002 turns that code's warning into an error. -l 2 keeps
        // WARN lines and drops INFO lines in the -g log, whose logs folder does not exist
        // beforehand.
        assertEquals(0, run(Map.of("radar.2002", "Error"), List.of(), "-l", "2", "-g", log.toString(), "rule"));

        assertEquals("error", codes(read(dir.resolve(".tmp/detail.csv"))).get(2002));
        String text = Files.readString(log);
        assertTrue(text.contains("WARN net.pellerex.gs.core.ResourceScanner - metadata.json is missed"), text);
        assertFalse(text.contains("INFO"), text);
    }

    @Test
    void summaryFileHoldsTheReportSummary() throws Exception {
        Path summary = dir.resolve("out/summary.json");
        assertEquals(0, run(Map.of(), List.of(), "-s", summary.toString(), "rule"));
        JsonObject report = read(dir.resolve(".tmp/detail.csv"));
        // The summary is the report with only its issues array removed.
        assertEquals(Json.createObjectBuilder(report).remove("issues").build(), read(summary));

        assertEquals(0, run(Map.of(), List.of(), "rule"));
        assertEquals(6, read(dir.resolve(".tmp/summary.csv")).getInt("files"));
    }

    @Test
    void loadJobTakesSkipsFromFile() throws Exception {
        // The three skips use the glob: prefix, a bare glob and regex:. They drop build/,
        // app/i18n/ja.json and both other/ files, so 2 of the six files remain.
        Path rules = write("rules.yml", "skip:\n  - 'glob:build/'\n  - '**/ja.json'\n  - 'regex:other/.*'\n"
                + "rules:\n  locales: [en-US]\n  strings: []\n");
        Path report = dir.resolve("report.json");
        assertEquals(0, run(Map.of(), List.of(), "-d", report.toString(), "load", rules.toString()));

        assertEquals(2, read(report).getInt("files"));
    }

    @Test
    void chooseJobDownloadsTheCategory() throws Exception {
        // Port 0 takes any free loopback port. The handler serves the config only at
        // /conf/webservices/radar.yml and answers 404 with no body anywhere else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/conf/", exchange -> {
            byte[] body = "skip:\n  - 'build/'\n  - '**/i18n/ja.json'\n".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/conf/webservices/radar.yml");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        // Passed to the child as a JVM option. substring(11) below strips -Dbase.url= to leave the
        // bare URL.
        String url = "-Dbase.url=http://127.0.0.1:" + server.getAddress().getPort();
        Path report = dir.resolve("report.json");
        try {
            // Web Services maps to the webservices path. Its config skips build/ and ja.json, so 6
            // files drop to 4.
            assertEquals(0, run(Map.of(), List.of(url), "-d", report.toString(), "choose", "Web Services"));
            assertTrue(output.contains(url.substring(11) + "/conf/webservices/radar.yml"), output);
            assertEquals(4, read(report).getInt("files"));

            // Games gets a 404, so the run goes on with the default config and reports 0 files.
            assertEquals(0, run(Map.of(), List.of(url), "-d", report.toString(), "choose", "Games"));
            assertTrue(output.contains("config file isn't found, default config is used"), output);
            assertEquals(0, read(report).getInt("files"));
        } finally {
            server.stop(0);
        }

        // With the server stopped the category can't be found at all, and the run ends with exit
        // code 1.
        assertEquals(1, run(Map.of(), List.of(url), "choose", "Games"));
        assertTrue(output.contains("Can not find category named: Games"), output);
    }
}

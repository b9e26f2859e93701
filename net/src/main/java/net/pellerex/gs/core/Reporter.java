/*
 * Writes the analysis report as JSON on the fly: issues are streamed into an open array as they
 * arrive and counted as errors or warnings, and close adds the totals after the array and also
 * writes them to a separate summary file.
 */
package net.pellerex.gs.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Collections;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

/**
 * Streams the report as {"issues":[...], summary fields}, and writes the summary fields alone to
 * the summary file. Every method must be called from a single thread.
 */
final class Reporter implements Closeable {
    private JsonGenerator streamer;
    private JsonGenerator summary;
    private volatile long filesNumber;
    private volatile long errors;
    private volatile long warnings;
    private String begin;

    /**
     * Both files are truncated, and the report object and its issues array are opened at once so
     * writeIssue can append; the start time is taken here as an ISO-8601 instant.
     */
    public Reporter(File file, File summaryFile) throws IOException{
        filesNumber = 0;
        JsonGeneratorFactory factory = Json.createGeneratorFactory(
                Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true));
        FileWriter fw = new FileWriter(file, false);
        begin = Instant.now().toString();
        streamer = factory.createGenerator(fw);
        summary = factory.createGenerator(new FileWriter(summaryFile, false));
        streamer.writeStartObject().writeStartArray("issues");
    }

    void writeIssue(Issue issue){
        // Every level other than Error counts as a warning.
        if(issue.getSeverity().getLevel().equals(Severity.Level.Error)){
            errors += 1;
        }else{
            warnings += 1;
        }

        JsonObject jsonObject = issue.toJson().build();
        streamer.write(jsonObject);
    }

    void setFilesNumber(long filesNumber){
        this.filesNumber = filesNumber;
    }

    @Override
    public void close(){
        if(streamer != null){
            String end = Instant.now().toString();
            // The first writeEnd closes the issues array so the summary fields land in the outer
            // object, and the second closes that object; both files get the same end time.
            streamer.writeEnd();
            writeSummary(streamer, end);
            streamer.writeEnd();
            streamer.flush();
            streamer.close();
            writeSummary(summary.writeStartObject(), end);
            summary.writeEnd();
            summary.close();
        }
    }

    private void writeSummary(JsonGenerator generator, String end){
        generator
                .write("files", filesNumber)
                .write("errors", errors)
                .write("warnings", warnings)
                .write("begin", begin)
                .write("end", end)
        ;
    }
}

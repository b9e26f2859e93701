/*
 * Describes one reported problem, with file, severity, a context snippet and a position, built
 * through a fluent builder and written to the report as JSON. File and context default to empty
 * strings, while severity and position start null and must be set before toString or toJson, which
 * dereference them.
 */
package net.pellerex.gs.core;

import java.io.Serializable;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public final class Issue implements Serializable, JsonSerialize {
    private String file = "";
    private Severity severity;
    private String context = "";
    private Position position;

    private Issue(){}

    public static Builder builder(){
        return new Builder();
    }

    public static class Builder{
        /**
         * The builder fills one instance and build returns it uncopied, so builder calls after
         * build change the issue already handed out.
         */
        private Issue instance = new Issue();

        private Builder(){
        }

        public Builder file(String file){
            instance.file = file;
            return this;
        }

        public Builder severity(Severity severity){
            instance.severity = severity;
            return this;
        }

        public Builder context(String context){
            instance.context = context;
            return this;
        }

        public Builder position(Position position){
            instance.position = position;
            return this;
        }

        /**
         * Wraps the span from index from up to index to (exclusive) in U+2308 and U+2309 marks,
         * e.g. ("abcdef", 1, 3) gives "a⌈bc⌉def"; it needs 0 <= from <= to <= length.
         */
        public Builder contextHighLight(String context, int from, int to){
            StringBuilder sb = new StringBuilder();
            if(from > 0){
                sb.append(context.substring(0, from));
            }
            sb.append("\u2308");
            if(to - from == context.length()){
                sb.append(context);
            }else{
                sb.append(context.substring(from, to));
            }
            sb.append("\u2309");
            if(to < context.length()){
                sb.append(context.substring(to));
            }

            instance.context = sb.toString();
            return this;
        }

        /**
         * Marks the whole text, e.g. "abc" becomes "⌈abc⌉".
         */
        public Builder contextHighLight(String context){
            return contextHighLight(context, 0, context.length());
        }

        public Issue build(){
            return instance;
        }
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString(){
        return String.format("%s | %s | %s", file, position.toString(), severity);
    }

    /**
     * Equality and hashCode cover all four fields, so two issues at one position with different
     * context stay distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Issue issue = (Issue) o;
        return Objects.equals(file, issue.file) &&
                Objects.equals(position, issue.position) &&
                Objects.equals(severity, issue.severity) &&
                Objects.equals(context, issue.context);
    }

    @Override
    public int hashCode() {

        return Objects.hash(file, position, severity, context);
    }

    /**
     * Severity is written as its lower-cased level name plus its code, e.g. level Error becomes
     * "error".
     */
    @Override
    public JsonObjectBuilder toJson(){
        return Json.createObjectBuilder()
                .add("file", file)
                .add("severity", severity.getLevel().name().toLowerCase())
                .add("code", severity.getCode())
                .add("context", context)
                .add("position", position.toJson())
                ;
    }
}

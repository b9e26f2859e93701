/*
 * An immutable span in a file, given by start and end line and column. Positions compare by all
 * four values and are written to JSON under the same four names.
 */
package net.pellerex.gs.core;

import java.io.Serializable;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

/**
 * Where an issue lies in a file; lines and columns count from 1, and Default (all 0) stands for
 * the whole file.
 */
public final class Position implements Serializable, JsonSerialize {

    /**
     * The shared instance for a file-wide issue. equals compares by value, so any new all-zero
     * Position equals it.
     */
    public static final Position Default = new Position(0, 0, 0, 0);

    private final int startLine;
    private final int startColumn;
    private final int endLine;
    private final int endColumn;

    public Position(int startLine, int startColumn, int endLine, int endColumn) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public int getStartLine() {
        return startLine;
    }

    @Override
    public JsonObjectBuilder toJson() {
        return Json.createObjectBuilder()
                .add("startLine", startLine)
                .add("startColumn", startColumn)
                .add("endLine", endLine)
                .add("endColumn", endColumn)
                ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Position position = (Position) o;
        return startLine == position.startLine &&
                startColumn == position.startColumn &&
                endLine == position.endLine &&
                endColumn == position.endColumn;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal positions give equal hashes.
        return Objects.hash(startLine, startColumn, endLine, endColumn);
    }

    @Override
    public String toString() {
        return String.format("%d:%d-%d:%d", startLine, startColumn, endLine, endColumn);
    }
}

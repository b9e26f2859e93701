/*
 * Opens a file as a character reader, in UTF-8 unless a charset is given. The reader keeps the
 * file's stream open until the caller closes it.
 */
package net.pellerex.gs.common;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * Opens text files as readers; the caller closes them.
 */
public final class Files {

    private Files() {
    }

    public static InputStreamReader open(Path path) throws IOException {
        return open(path, Charsets.UTF_8);
    }

    public static InputStreamReader open(Path path, Charset charset) throws IOException {
        return new InputStreamReader(java.nio.file.Files.newInputStream(path), charset);
    }
}

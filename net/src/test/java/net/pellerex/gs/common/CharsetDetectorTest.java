/*
 * Writes text in a given charset to a temp file and checks what CharsetDetector reports. Plain
 * text should give ASCII and accented UTF-8 should give UTF-8. Accented ISO-8859-1 bytes should
 * give some charset other than UTF-8.
 */
package net.pellerex.gs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharsetDetectorTest {

    @TempDir
    Path dir;

    private Charset detect(String text, Charset charset) throws Exception {
        Path file = Files.write(dir.resolve("fr.json"), text.getBytes(charset));
        return new CharsetDetector().detect(file);
    }

    @Test
    void tellsAsciiUtf8AndOthers() throws Exception {
        assertEquals(Charsets.US_ASCII, detect("{\"a\": \"plain\"}", Charsets.UTF_8));
        assertEquals(Charsets.UTF_8, detect("{\"a\": \"déjà vu, ça va\"}", Charsets.UTF_8));

        String latin = "{\"a\": \"Voilà une chaîne française, déjà très étendue et précise à côté\"}";
        Charset guessed = detect(latin, Charsets.ISO_8859_1);
        assertNotNull(guessed);
        assertNotEquals(Charsets.UTF_8, guessed);
        // Any guess is accepted that decodes the ISO-8859-1 bytes back to the same text, rather
        // than one named charset.
        assertEquals(latin, new String(latin.getBytes(Charsets.ISO_8859_1), guessed));
    }
}

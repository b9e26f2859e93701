package net.pellerex.gs.common;

import com.google.common.base.Charsets;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * Tells the charset of a file: US-ASCII when every byte is ASCII, UTF-8 when the bytes are valid
 * UTF-8, otherwise the charset they most likely are, or null when there is none.
 */
public class CharsetDetector {

    public Charset detect(Path path) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(path);

        if (isAscii(bytes)) {
            return Charsets.US_ASCII;
        }

        try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return Charsets.UTF_8;
        } catch (CharacterCodingException ex) {
            // not UTF-8: guess below
        }

        com.ibm.icu.text.CharsetDetector detector = new com.ibm.icu.text.CharsetDetector();
        detector.setText(bytes);
        CharsetMatch match = detector.detect();
        if (match == null || !Charset.isSupported(match.getName())) {
            return null;
        }
        return Charset.forName(match.getName());
    }

    private static boolean isAscii(byte[] bytes) {
        for (byte b : bytes) {
            if (b < 0) {
                return false;
            }
        }
        return true;
    }
}

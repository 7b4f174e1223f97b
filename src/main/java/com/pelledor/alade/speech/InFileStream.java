package com.pelledor.alade.speech;

import java.io.InputStream;

/**
 * Holds the speaker box's decoded audio (16 kHz mono 16-bit PCM) for the recogniser, which asks
 * for it through create16kStream() in its "infile" parameter.
 */
public class InFileStream {
    private static InputStream inputStream;

    public static void setInputStream(InputStream stream) {
        inputStream = stream;
    }

    public static InputStream create16kStream() {
        return inputStream;
    }
}

// Stand-in for the rahasak Opus decoder (native libopus): hands on to the pure-Java concentus decoder.
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    /** Returns 0, or -1 when the rate or channel count is not supported. */
    public int init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
            return 0;
        } catch (OpusException e) {
            return -1;
        }
    }

    /** Decodes one Opus frame into 16-bit little-endian PCM; returns the samples per channel, or -1 for a bad frame. */
    public int decode(byte[] frame, byte[] pcm, int frameSize) {
        try {
            return decoder.decode(frame, 0, frame.length, pcm, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}

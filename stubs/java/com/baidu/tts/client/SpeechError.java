// Stand-in for Baidu text-to-speech (com.baidu.tts.client): an error reported to the listener.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;

    SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}

// Stand-in for Baidu text-to-speech (com.baidu.tts.client): one utterance of a batch.
package com.baidu.tts.client;

public class SpeechSynthesizeBag {
    String text;
    String utteranceId;

    public void setText(String text) {
        this.text = text;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }
}

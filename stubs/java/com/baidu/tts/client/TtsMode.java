// Stand-in for Baidu text-to-speech (com.baidu.tts.client): the engine's modes.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}

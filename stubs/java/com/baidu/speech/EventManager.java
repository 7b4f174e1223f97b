// Stand-in for Baidu speech recognition (com.baidu.speech): the engine, driven by named commands.
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}

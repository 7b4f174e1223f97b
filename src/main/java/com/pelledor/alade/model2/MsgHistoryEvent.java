package com.pelledor.alade.model2;

/**
 * Result of loading older chat history: whether any was loaded, and how many messages.
 */
public class MsgHistoryEvent {
    private boolean loaded;
    private int loadedCount;

    public MsgHistoryEvent(boolean loaded, int loadedCount) {
        this.loaded = loaded;
        this.loadedCount = loadedCount;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getLoadedCount() {
        return loadedCount;
    }
}

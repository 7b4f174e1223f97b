package com.pelledor.alade.botbackend;

/**
 * Whether the session with the bot backend is up. While it is not, logs are only kept in the log
 * file; BotSession uploads them once its reset is done.
 */
public class BotBackendManager {
    private static boolean active;

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static boolean isActive() {
        return active;
    }
}

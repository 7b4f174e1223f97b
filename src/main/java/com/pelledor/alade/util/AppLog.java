/*
 * Thin wrappers over the Orhanobut Logger; two of them also send the message to
 * BotSession.uploadLog, formatted with its arguments unless args is null.
 */
package com.pelledor.alade.util;

import com.pelledor.alade.botbackend.BotSession;

public class AppLog {

    public static boolean initialized = false;

    /**
     * The flag makes repeated calls harmless, so the logger is configured only once.
     */
    public static void init() {
        if (!initialized) {
            com.orhanobut.logger.Logger.init("Pelledor")
                    .hideThreadInfo()
                    .methodCount(1)
                    .methodOffset(1)
                    .logLevel(com.orhanobut.logger.LogLevel.FULL);
            initialized = true;
        }
    }

    /**
     * Logs the format and arguments locally first, then formats them for the upload. Formatting is
     * skipped when args is null.
     */
    public static void logToBackend(int level, String format, Object... args) {
        com.orhanobut.logger.Logger.i(format, args);
        if (args != null) {
            format = String.format(format, args);
        }
        BotSession.uploadLog(level, format);
    }

    public static void logInfo(String content) {
        com.orhanobut.logger.Logger.i(content);
    }

    public static void logDebug(String format, Object... args) {
        com.orhanobut.logger.Logger.d(format, args);
    }

    public static void logWarning(String format, Object... args) {
        com.orhanobut.logger.Logger.w(format, args);
    }

    /**
     * Uploads at level 1 first, then logs locally.
     */
    public static void logAndUpload(String format, Object... args) {
        BotSession.uploadLog(1, args == null ? format : String.format(format, args));
        com.orhanobut.logger.Logger.i(format, args);
    }

}

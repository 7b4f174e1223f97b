package com.pelledor.alade.util;

import com.pelledor.alade.botbackend.BotSession;

public class AppLog {

    public static boolean initialized = false;

    /**
     * Configures the logger once. Later calls do nothing while initialized is true.
     */
    public static void init() {
        if (!initialized) {
            com.b.a.e_2.a("Pelledor")
                    .a()
                    .a(1)
                    .b(1)
                    .a(com.b.a.d_2.FULL);
            initialized = true;
        }
    }

    public static void logToBackend(int level, String format, Object... args) {
        com.b.a.e_2.b(format, args);
        // Calling with no varargs passes an empty array, not null, so formatting still runs.
        if (args != null) {
            format = String.format(format, args);
        }
        BotSession.uploadLog(level, format);
    }

    public static void logInfo(String content) {
        com.b.a.e_2.b(content);
    }

    public static void logDebug(String format, Object... args) {
        com.b.a.e_2.a(format, args);
    }

    public static void logWarning(String format, Object... args) {
        com.b.a.e_2.c(format, args);
    }

    public static void logAndUpload(String format, Object... args) {
        // Uploads at level 1 before writing the local log.
        BotSession.uploadLog(1, args == null ? format : String.format(format, args));
        com.b.a.e_2.b(format, args);
    }

}

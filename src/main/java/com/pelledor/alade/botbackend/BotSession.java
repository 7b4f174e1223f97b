package com.pelledor.alade.botbackend;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.util.IntentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import org.json.JSONArray;

/**
 * The session with the maker's servers: it keeps the log file and uploads it, and on a reset
 * uploads the installed-app list when it has changed.
 */
public class BotSession {

    /**
     * Appends the message to the log file, then uploads the file while the backend is active.
     */
    public static void uploadLog(int level, String msg) {
        String text = append(level, msg);
        if (text != null && BotBackendManager.isActive()) {
            BotConnector.upload("log", text);
        }
    }

    /**
     * A failed log upload is only written down; the file stays for the next upload.
     */
    public static void reportUploadFailure(String msg) {
        Log.e("BotSession", msg);
        append(1, msg);
    }

    /**
     * Finishes after the caller's own reset: the app list goes up if it changed, then the backend
     * is active and commands are taken again.
     */
    public static void reset() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.needUploadApp) {
                    IntentUtils.refreshInstalledApps();
                    BotConnector.upload("app", new JSONArray(IntentUtils.getInstalledAppLabels()));
                }
                BotBackendManager.setActive(true);
                AppConfig.isReadyForCommands = true;
            }
        });
    }

    /**
     * Returns the whole log after the append, or null when it cannot be written.
     */
    private static synchronized String append(int level, String msg) {
        File file = new File(AppConfig.appFolderName + AppConfig.logFileName);
        file.getParentFile().mkdirs();
        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
                writer.write(new Date() + " [" + level + "] " + msg + "\n");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("BotSession", "writing log failed: " + e);
            return null;
        }
    }
}

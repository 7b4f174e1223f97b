package com.pelledor.alade.settings;

import com.pelledor.alade.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies an asset into destDir under its own name. An existing copy is kept unless overwrite
     * is set.
     */
    public static void copyAsset(String assetName, String destDir, boolean overwrite) {
        File file = new File(destDir, assetName);
        if (file.exists() && !overwrite) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = AppConfig.appContext.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when nothing is left at path.
     */
    public static boolean deleteByPath(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }
}

/*
 * Converts between dp and px using the app context's display density, and re-encodes an image file
 * as a smaller JPEG in the cache directory.
 */
package com.pelledor.alade.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelledor.alade.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class DisplayUtil {
    public static int dpToPx(float dp) {
        float density = AppConfig.appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. For
        // example, 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1, so 21.
        return (int) ((dp * density) + 0.5f);
    }

    public static int pxToDp(float px) {
        float density = AppConfig.appContext.getResources().getDisplayMetrics().density;
        return (int) ((px / density) + 0.5f);
    }

    public static String encodeImage(String path, Context context) {
        File file = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A path that BitmapFactory cannot decode is returned unchanged, as is any path whose
        // write below throws.
        if (bitmap == null) {
            return path;
        }

        // The output file is named by the current time in milliseconds, and any existing file with
        // that name is deleted first. The bitmap is then written as JPEG at quality 30.
        String cachePath = context.getCacheDir().getPath() + "/" + Calendar.getInstance().getTimeInMillis();
        File file2 = new File(cachePath);
        try {
            if (!file2.exists()) {
                file2.getParentFile().mkdirs();
            } else {
                file2.delete();
            }
            FileOutputStream outStream = new FileOutputStream(file2);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outStream);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
        return file2.getPath();
    }
}

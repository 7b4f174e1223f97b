/*
 * Groups unrelated static helpers: loudness of a 16-bit PCM buffer, a BLE characteristic write,
 * app lookup and launching by label, list splitting, window and navigation-bar checks, and
 * location state. Several helpers reach the system through AppConfig.appContext rather than a
 * Context argument. App lookup and launching share the cached PackageManager field. launchApp goes
 * through startActivitySafely, which starts an activity only when one resolves for the intent.
 */
package com.pelledor.alade.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.pelledor.alade.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers. packageManager and installedApps form a lazily filled cache shared by
 * findPackageName and getInstalledAppLabels. Only refreshInstalledApps rebuilds the list, so
 * labels stay as they were at the last refresh.
 */
public class IntentUtils {
    private static PackageManager packageManager;
    /**
     * Null until the first refresh. Each refresh replaces it with a new list rather than changing
     * the old one.
     */
    private static List<ApplicationInfo> installedApps;

    /**
     * 计算分贝
     */
    public static double calculateVolume(byte[] mStreamBuffer) {
        double amplitude = 0;
        // The buffer is read as little-endian 16-bit samples, so its length must be even; an odd
        // length reads one byte past the end and throws.
        for (int i = 0; i < mStreamBuffer.length; i += 2) {
            int value = 0;
            // 由高位和低位组成16位的值
            int shift = (mStreamBuffer[i] & 0xFF) + ((mStreamBuffer[i + 1] & 0xFF) << 8);
            // Values of 32768 and up are negative samples in two's complement. 65535 - shift gives
            // one less than their magnitude, so 0xFFFF (-1) maps to 0.
            if (shift >= 32768) {
                shift = 65535 - shift;
            }
            value += Math.abs(shift);
            amplitude += value;
        }
        // The sum is divided by the byte count and then again by 2. For example, bytes {0x10,
        // 0x00, 0x10, 0x00} sum to 32, giving 32 / 4 / 2 = 4, and 10 * log10(1 + 4) is about 6.99.
        // Adding 1 keeps a silent buffer at 0 instead of negative infinity. An empty buffer gives
        // 0.0 / 0, so NaN is returned.
        amplitude = amplitude / mStreamBuffer.length / 2;
        return 10 * Math.log10(1 + amplitude);
    }

    public static Boolean writeValue(BluetoothGatt gatt, byte[] data) {
        if (gatt == null || data == null) {
            Log.e("dev", "gatt 或者 data 为空");
            return false;
        }
        // A device without the service or characteristic named in AppConfig gets no write, and
        // false is returned.
        BluetoothGattService service = gatt.getService(UUID.fromString(AppConfig.serviceUuid));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString(AppConfig.bleCharacteristicUuid));
        if (writeCharacteristic == null) {
            return false;
        }

        // setValue stores data on the characteristic object, and writeCharacteristic only starts
        // the write. true means the write was started, and completion is reported later through
        // the gatt's callback.
        writeCharacteristic.setValue(data);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 返回包名
     */
    public static String findPackageName(String pattern) {
        boolean matched = false;
        String pkgName = null;
        // 模糊匹配
        String strPattern = ".*";
        if (pattern != null) {
            pattern = pattern.toLowerCase();
            // This builds ".*c1.*c2.*", so a label matches when it contains the pattern's
            // characters in order. For example, "cl" matches "calculator". Each character is
            // quoted, so regex metacharacters in the pattern match themselves.
            for (char c : pattern.toCharArray()) {
                strPattern += Pattern.quote(String.valueOf(c)) + ".*";
            }
        }
        Pattern p = Pattern.compile(strPattern);
        if (installedApps == null || packageManager == null) {
            refreshInstalledApps();
        }
        // The first label that matches the fuzzy pattern sets pkgName. A later label equal to the
        // lowercased pattern replaces it, and the last such exact match wins. An exact label
        // always passes the fuzzy pattern too, so the matched check never hides one. With a null
        // pattern the regex is ".*", so the first app in the list is returned and the exact
        // comparison never succeeds. Returns null when no label matches.
        for (ApplicationInfo app : installedApps) {
            // 先进行模糊匹配
            if (!matched) {
                if (p.matcher(packageManager.getApplicationLabel(app).toString().toLowerCase()).matches()) {
                    pkgName = app.packageName;
                    matched = true;
                }
            }
            // 再进行精细匹配
            if (matched && packageManager.getApplicationLabel(app).toString().toLowerCase()
                    .equals(pattern)) {
                pkgName = app.packageName;
            }
        }

        return pkgName;
    }

    /**
     * 均分
     */
    public static <T> List<List<T>> splitList(List<T> list, int splitNum) {
        // The list.size() % splitNum leftover elements go one each to the first sublists, and
        // offset counts how many sublists have taken one so far. For example, 7 items into 3 gives
        // pad 1 and eachSize 2, so the ranges are [0,3), [3,5) and [5,7). Fewer items than
        // splitNum leaves empty sublists at the end, and splitNum 0 throws ArithmeticException.
        // Each sublist is a subList view, so structural changes to list invalidate them.
        List<List<T>> slist = new ArrayList<>();

        int pad = list.size() % splitNum;
        int eachSize = list.size() / splitNum;
        int offset = 0;
        for (int j = 0; j < splitNum; j++) {
            List<T> sublist;
            if (pad > 0) {
                sublist = list.subList(j * eachSize + offset, j * eachSize + offset + eachSize + 1);
                pad--;
                offset++;
            } else {
                sublist = list.subList(j * eachSize + offset, j * eachSize + offset + eachSize);
            }
            slist.add(sublist);
        }
        return slist;
    }

    public static void refreshInstalledApps() {
        if (packageManager == null) {
            packageManager = AppConfig.appContext.getPackageManager();
        }
        // The list is re-queried on every call, while an existing packageManager is kept. Flag 0
        // asks for no extra metadata.
        installedApps = packageManager.getInstalledApplications(0);
        AppLog.logDebug("ApplicationInfo updated");
    }


    /**
     * Logs the top activity of the first task that getRunningTasks(1) returns and always returns
     * false. An empty task list would make get(0) throw.
     */
    public static boolean logTopActivity(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List runningTaskInfos = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) runningTaskInfos.get(0);
        ComponentName componentName = runningTaskInfo.topActivity;
        Log.e("测试", "RunningAppProcessInfo：" + componentName);
        return false;
    }

    /**
     * 判断导航栏是否显示（非全屏）
     */
    public static boolean isNavBarVisible(Context context, Window window) {
        // Compares the real display size, which includes system bars, with the space the window
        // actually gets. Any difference counts as a visible navigation bar. In landscape, a
        // content view not yet laid out has width 0, so the result is true.
        Display d = window.getWindowManager().getDefaultDisplay();
        Point realDisplaySize = new Point();
        d.getRealSize(realDisplaySize);
        View decorView = window.getDecorView();
        int displayHeight = realDisplaySize.y;
        int displayWidth = realDisplaySize.x;
        //横竖屏
        int orientation = context.getResources().getConfiguration().orientation;
        int fullScreenSize;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            //横屏
            fullScreenSize = decorView.findViewById(android.R.id.content).getWidth();
            //实际宽度等于全屏时的宽度则为全屏
            return displayWidth != fullScreenSize;
        } else {
            //竖屏
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            fullScreenSize = rect.bottom;
            //竖屏，实际高度 + 顶部通知状态栏的高度 等于全屏时的高度则为全屏
            if (fullScreenSize == displayHeight) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the intent only when at least one activity resolves with MATCH_DEFAULT_ONLY;
     * otherwise it logs the intent and returns false. FLAG_ACTIVITY_NEW_TASK is needed because the
     * application context, not an activity, starts it. The flag is added to the caller's own
     * intent object.
     */
    public static boolean startActivitySafely(Intent intent) {
        List<ResolveInfo> list = com.pelledor.alade.AppConfig.appContext.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!list.isEmpty()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            com.pelledor.alade.AppConfig.appContext.startActivity(intent);
            return true;
        } else {
            AppLog.logAndUpload("No matching activity! intent=%s", intent.toString());
            return false;
        }
    }

    /**
     * Returns null, not an empty array, for a null or empty list.
     */
    public static byte[] toByteArray(List<Byte> list) {
        if (list == null || list.size() == 0)
            return null;

        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            bytes[i] = list.get(i);

        return bytes;
    }

    /**
     * Labels come back in the cached list's order, one per app, so index i belongs to the app at
     * index i of installedApps.
     */
    public static List<String> getInstalledAppLabels() {
        if (installedApps == null || packageManager == null) {
            refreshInstalledApps();
        }
        List<String> labels = new ArrayList<>(installedApps.size());
        for (ApplicationInfo app : installedApps) {
            labels.add(packageManager.getApplicationLabel(app).toString());
        }
        return labels;
    }

    /**
     * Sets packageManager without filling installedApps. Returns false when the package has no
     * launch intent, as when it is not installed or has no launcher activity, or when
     * startActivitySafely finds no activity.
     */
    public static boolean launchApp(String pkgName) {
        if (packageManager == null) {
            packageManager = AppConfig.appContext.getPackageManager();
        }

        Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            return false;
        }
        return startActivitySafely(intent);
    }

    /**
     * Uses a local PackageManager, not the shared field. Returns null when that package has no
     * launch intent.
     */
    public static Intent getCalculatorIntent() {
        PackageManager packageManager = AppConfig.appContext.getPackageManager();
        return packageManager.getLaunchIntentForPackage("com.android.calculator2");
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager
                = (LocationManager) AppConfig.appContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone still reports false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

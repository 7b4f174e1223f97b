/*
 * Checks runtime permissions against the application context and requests them through the running
 * MainActivity. checkPermission reports to its callback at once and never asks the user, while
 * requestPermission asks only when the activity exists and the permission is denied.
 */
package com.pelledor.alade.util;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.activity.MainActivity;

public class Permissions {
    private static int requestCode = 3;
    public static SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public static void checkPermission(String permission, PermissionCallback callback) {
        // A granted permission calls onSuccess synchronously. Otherwise onFailed gets error code 1
        // and the denial is logged, with no request made.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(AppConfig.appContext, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onSuccess();
        } else {
            callback.onFailed(1);
            AppLog.logAndUpload("权限请求失败——无可用activity, permission=%s", permission);
        }
    }

    public static boolean hasPermission(String permission) {
        // PermissionChecker also reports a permission revoked through app ops as not granted, so
        // this can return false where checkPermission's ContextCompat test would succeed.
        return android.support.v4.content.PermissionChecker.checkSelfPermission(AppConfig.appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests only while MainActivity.instance exists and the permission is denied. Every request
     * uses the same code, 3, which MainPermissions leaves to this class.
     */
    public static void requestPermission(String permission) {
        if (MainActivity.instance != null && android.support.v4.content.PermissionChecker.checkSelfPermission(MainActivity.instance, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.instance,
                    new String[]{permission}, requestCode);
        }
    }

    public interface PermissionCallback {
        /**
         * 权限检查／请求成功
         */
        void onSuccess();

        /**
         * 权限检查／请求失败
         *
         * @param error 错误码
         */
        void onFailed(int error);
    }
}

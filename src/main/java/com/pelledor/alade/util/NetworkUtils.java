/*
 * Reports telephony and connectivity state: the SIM slot count, call-capable phone accounts, the
 * active network kind and how many SIM slots hold an active subscription. getAvailableSimCardCount
 * ties the SIM helpers together. It asks Permissions for READ_PHONE_STATE and, in the success
 * callback, walks the slots up to getSimCount.
 */
package com.pelledor.alade.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelledor.alade.AppConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class NetworkUtils {

    /**
     * Calls TelephonyManager's getSimCount by reflection and returns -1 when the method is missing
     * or the invocation fails.
     */
    public static int getSimCount(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int result = -1;
        Class<? extends TelephonyManager> c = telephonyManager.getClass();
        Method getSimCount;
        try {
            getSimCount = c.getMethod("getSimCount");
            getSimCount.setAccessible(true);
            result = (int) getSimCount.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null below API 23, when no TelecomManager is available, or when READ_PHONE_STATE is
     * not granted. The permission is only checked here, never requested.
     */
    public static List<PhoneAccountHandle> getPhoneAccounts() {
        List<PhoneAccountHandle> list = null;
        if (Build.VERSION.SDK_INT >= 23) {
            TelecomManager telecomManager = (TelecomManager) AppConfig.appContext.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null &&
                    ActivityCompat.checkSelfPermission(AppConfig.appContext,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                list = telecomManager.getCallCapablePhoneAccounts();
            }
        }
        return list;
    }

    /**
     * 0 without a connection, 2 on mobile data, 1 on any other network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    // 获取可用SIM卡数量
    private static int availableSimCount = 0;
    /**
     * availableSimCount is a static field so the anonymous callback can update it, and it is reset
     * to 0 on each call. The return value is read right after checkPermission, so it reflects only
     * what the callback did before that call returned. That is -1 on failure, the counted slots on
     * success, and 0 below API 22 or when the callback has not run yet.
     */
    public static int getAvailableSimCardCount(final Context context) {
        availableSimCount = 0;
        try {
            Permissions.checkPermission(Manifest.permission.READ_PHONE_STATE, new Permissions.PermissionCallback() {
                @Override
                public void onFailed(int code) {
                    availableSimCount = -1;
                    Log.e("测试", "getAvailableSimCardCount");
                }

                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT >= 22) {
                        Log.e("测试", "getAvailableSimCardCount111");
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                        SubscriptionInfo sis = null;
                        // getSimCount is evaluated again on every iteration, and a result of -1
                        // skips the loop. A slot counts when it has active subscription info.
                        for (int i = 0; i < getSimCount(context); i++) {
                            sis = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(i);
                            if (sis != null) {
                                availableSimCount++;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while checkPermission runs are logged, and the count reached so
            // far is returned.
            Log.e("测试", "getAvailableSimCardCount：" + e);
        }
        return availableSimCount;
    }
}

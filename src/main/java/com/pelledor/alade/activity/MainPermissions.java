/*
 * Handles runtime permissions for MainActivity. Each helper checks whether its permissions are
 * held: if they are, it acts at once; if not, it asks the system with a request code.
 * onRequestPermissionsResult then routes the answer back to the activity by that code. A call
 * intent that needs phone permission waits in the static pendingAction until the phone result
 * arrives, and is then started or dropped. After a phone or location denial, the rationale check
 * separates a first refusal from one where the user can no longer be prompted.
 */
package com.pelledor.alade.activity;

import android.content.Intent;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;

final class MainPermissions {
    /**
     * The request codes 0 to 2 differ from the 3 used by SettingsPermissions, so each result can
     * be matched to the request that caused it.
     */
    private static final int REQ_PHONE = 0;
    private static final int REQ_LOCATION = 1;
    private static final int REQ_BATTERY = 2;

    private static final String[] phonePermissions = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CALL_PHONE
    };
    private static final String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] batteryPermissions = {
            android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    };
    /**
     * This is shared across calls, so only one phone request is pending at a time. A newer
     * callWithPhonePermission replaces an older waiting call.
     */
    private static permissions.dispatcher.GrantableRequest pendingAction;

    static void requestIgnoreBatteryOptimization(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, batteryPermissions))
            activity.requestIgnoreBatteryOptimization();
        else
            ActivityCompat.requestPermissions(activity, batteryPermissions, REQ_BATTERY);
    }

    static void onRequestPermissionsResult(MainActivity activity, int requestCode,
                                           int[] grantResults) {
        // Codes not listed here are ignored. After a denial, a false rationale check means the
        // system will no longer show the prompt, so the activity gets the "again" callback
        // instead.
        switch (requestCode) {
            case REQ_PHONE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingAction != null)
                        pendingAction.grant();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, phonePermissions)) {
                    activity.onPhonePermissionDenied();
                } else {
                    activity.onPhonePermissionDeniedAgain();
                }
                // This is cleared after every phone outcome, granted or not, so a later grant
                // cannot replay this call.
                pendingAction = null;
                break;
            case REQ_LOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.requestLocation();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
                    activity.onLocationPermissionDenied();
                } else {
                    activity.onLocationPermissionDeniedAgain();
                }
                break;
            case REQ_BATTERY:
                if (PermissionUtils.verifyPermissions(grantResults))
                    activity.requestIgnoreBatteryOptimization();
                break;
        }
    }

    static void callWithPhonePermission(MainActivity activity, Intent intent) {
        if (PermissionUtils.hasSelfPermissions(activity, phonePermissions)) {
            activity.startActivityIfResolvable(intent);
        } else {
            pendingAction = new DeferredCall(activity, intent);
            ActivityCompat.requestPermissions(activity, phonePermissions, REQ_PHONE);
        }
    }

    /**
     * Holds the activity weakly so the static pendingAction does not keep a finished activity
     * alive. grant does nothing once the activity has been collected.
     */
    private static final class DeferredCall implements permissions.dispatcher.GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final Intent intent;

        private DeferredCall(MainActivity activity, Intent intent) {
            activityRef = new WeakReference<>(activity);
            this.intent = intent;
        }

        @Override
        public void grant() {
            MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.startActivityIfResolvable(intent);
        }
    }

}

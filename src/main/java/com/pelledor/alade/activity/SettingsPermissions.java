/*
 * Handles the contacts permission for SettingsActivity. If READ_CONTACTS is already held, the
 * upload starts at once; otherwise the permission is requested under code 3, and the result
 * callback starts the upload if it is granted.
 */
package com.pelledor.alade.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SettingsPermissions {

    private static final int REQ_CONTACTS = 3;
    private static final String[] contactsPermissions = {
            android.Manifest.permission.READ_CONTACTS
    };

    static void requestContactsPermission(SettingsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, contactsPermissions))
            activity.startContactUpload();
        else
            ActivityCompat.requestPermissions(activity, contactsPermissions, REQ_CONTACTS);
    }

    static void onRequestPermissionsResult(SettingsActivity activity, int requestCode,
                                           int[] grantResults) {
        // Other codes are ignored. After a denial, a true rationale check selects the denied
        // handler, and a false one (the user can no longer be asked) selects the missing handler.
        if (requestCode == REQ_CONTACTS) {
            if (PermissionUtils.verifyPermissions(grantResults))
                activity.startContactUpload();
            else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, contactsPermissions))
                activity.handleContactPermissionDenied();
            else
                activity.handleContactPermissionMissing();
        }
    }

}

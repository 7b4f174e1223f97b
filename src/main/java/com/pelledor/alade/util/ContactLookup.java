/*
 * Looks up calendar events and phone contacts through the shared ContentResolver in AppConfig.
 * Each public lookup first asks Permissions for the read permission it needs, runs one query,
 * reads column 0 of the first row and closes the cursor before returning. An empty result is
 * logged through AppLog.logAndUpload and gives null. The contact lookups wrapped in try return an
 * empty string on SecurityException. getContactName falls back to findContactNameByNumber when an
 * exact number match fails; that fallback scans all phone rows and compares normalized numbers.
 */
package com.pelledor.alade.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.ToastEvent;

import org.greenrobot.eventbus.EventBus;

public class ContactLookup {
    //  查询一天中日程
    public static String findEventId(long startTime, long endTime) {
        // && binds tighter than ||, so this returns null when startTime is negative, or when a
        // positive endTime lies before startTime. An endTime of 0 passes this check.
        if (startTime < 0 || endTime > 0 && startTime > endTime) {
            return null;
        }
        String[] params = new String[]{Calendars._ID};

        String searchStr;
        // Only a negative endTime selects a 24-hour window of 86400000 ms. For example, startTime
        // 1000 with endTime -1 gives DTSTART >= 1000 and DTEND <= 86401000. Otherwise the event
        // must end by endTime. The longs are concatenated straight into the selection, so no
        // selection args are passed.
        if (endTime < 0) {
            searchStr =
                    Events.DTSTART + " >= " + startTime + " and " + Events.DTEND
                            + " <= " + (startTime + 86400000);
        } else {
            searchStr =
                    Events.DTSTART + " >= " + startTime + " and " + Events.DTEND
                            + " <= " + endTime;
        }
        //noinspection MissingPermission
        // 申请读取日历的权限
        Permissions.requestPermission(Manifest.permission.READ_CALENDAR);
        // The permission is read again after the request. If it is not granted at this point, a
        // toast event is posted on EventBus and the method returns null without querying.
        if (ActivityCompat.checkSelfPermission(AppConfig.appContext, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(ToastEvent.obtain("请允许读取日历的权限"));
            return null;
        }
        Cursor cursor = AppConfig.contentResolver.query(Events.CONTENT_URI, //事件地址
                params, //事件字段
                searchStr,
                null, //筛选事件
                null); //排序
        // No sort order is given, so the first row is whichever row the provider returns first,
        // and only its first projected column is read.
        if (cursor != null && cursor.moveToFirst()) {
            String calId = cursor.getString(0);
            cursor.close();

            return calId;
        } else {
            String errorStr = "未查找到日程[%s]，cursor为null或isEmpty！";
            AppLog.logAndUpload(errorStr, searchStr);
        }
        // Reached only from the empty branch, where it closes a cursor that exists but has no
        // rows.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the number of the first phone row whose display name equals name exactly. It returns
     * null when no row matches and an empty string when the query throws SecurityException, so
     * callers can tell the two apart. String.valueOf turns a null name into the text "null", which
     * is then searched for.
     */
    public static String findNumberByName(String name) {

        // 申请读取联系人的权限
        Permissions.requestPermission(Manifest.permission.READ_CONTACTS);

        try {
            String contact_number = null;

            Uri contacts_table_name = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // 创建 cursor 实例保存查询后的Cursor
            Cursor cursor = com.pelledor.alade.AppConfig.contentResolver
                    .query(
                            contacts_table_name,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",
                            new String[]{String.valueOf(name)}, null);
            // 移动 Cursor 至第一行
            if (cursor != null && cursor.moveToFirst()) {
                contact_number = cursor.getString(0);
                cursor.close();
            } else {
                AppLog.logAndUpload("未查找到联系人[%s]，cursor为null或isEmpty！", name);
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            return contact_number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Returns CONTACT_ID of the first phone row whose display name (isName true) or number (isName
     * false) equals value exactly, or null when no row matches. No SecurityException is caught
     * here, so a denied permission reaches the caller.
     */
    public static String findContactId(String value, boolean isName) {
        String contactId = null;
        //noinspection MissingPermission
        // 申请读取联系人的权限
        Permissions.requestPermission(Manifest.permission.READ_CONTACTS);
        // 查询名字
        String queryField;
        if (isName) {
            queryField = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        } else {
            queryField = ContactsContract.CommonDataKinds.Phone.NUMBER;
        }
        Cursor cursor = AppConfig.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                queryField + " = ?",
                new String[]{String.valueOf(value)},
                null);

        if (cursor == null || !cursor.moveToFirst()) {
            String errorStr = "未查找到联系人[%s]，cursor为null或isEmpty！";
            AppLog.logAndUpload(errorStr, value);
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        contactId = cursor.getString(0);
        cursor.close();

        return contactId;
    }

    /**
     * 根据号码获取联系人，查询不到为null
     */
    public static String getContactName(String contactNumber) {
        String contact_name = null;
        // 申请读取联系人的权限
        Permissions.requestPermission(Manifest.permission.READ_CONTACTS);

        try {
            Uri contacts_table_name = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // 创建 cursor 实例保存查询后的Cursor
            Cursor cursor = AppConfig.contentResolver
                    .query(
                            contacts_table_name,
                            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                            ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                            new String[]{String.valueOf(contactNumber)}, null);
            // 移动 Cursor 至第一行
            if (cursor != null && cursor.moveToFirst()) {
                contact_name = cursor.getString(0);
                cursor.close();
            } else {
                // An exact match on NUMBER misses numbers stored with spaces, hyphens or a +86
                // prefix, so the fallback compares normalized numbers instead. The log line below
                // is written even when the fallback finds a name.
                contact_name = findContactNameByNumber(contactNumber);
                AppLog.logAndUpload("未查找到联系人[%s]，cursor为null或isEmpty！", contactNumber);
                if (cursor != null) {
                    cursor.close();
                }
            }
            return contact_name;
        } catch (SecurityException e) {
            // The fallback query runs inside this try, so a SecurityException from either query
            // ends up here.
            return "";
        }
    }

    /**
     * Walks every phone row in cursor order and returns the display name of the first row whose
     * normalized number equals contactNumber, or null when none does. Only stored numbers are
     * normalized, so the argument must already be bare digits. For example, a stored "+86
     * 123-4567" becomes "1234567" and matches only that exact argument.
     */
    private static String findContactNameByNumber(String contactNumber) {
        Cursor pCur = null;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        pCur = com.pelledor.alade.AppConfig.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        String tempNumber, tempName;
        for (int i = 0; i < pCur.getCount(); i++) {
            pCur.moveToPosition(i);
            tempNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            tempNumber = tempNumber.replace(" ", "").replace("-", "");
            // Only the +86 prefix is stripped, so numbers stored with another country code keep it
            // and won't equal a bare number.
            if (tempNumber.startsWith("+86")) {
                tempNumber = tempNumber.substring(3, tempNumber.length());
            }
            if (contactNumber.equals(tempNumber)) {
                tempName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                pCur.close();
                return tempName;
            }
        }
        pCur.close();
        return null;
    }
}

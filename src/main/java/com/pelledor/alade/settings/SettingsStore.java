package com.pelledor.alade.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelledor.alade.AppConfig;

import java.io.File;

/**
 * Static wrapper over the "AppSettings" preferences file. Every accessor shares one
 * SharedPreferences instance, so AppConfig.appContext must be set before the first call.
 */
public class SettingsStore {
    public static boolean initialized = false;
    private static SharedPreferences prefs = null;
    /**
     * Returns the stored name, or "" when none has been saved, so callers never get null.
     */
    public static String getName(int fun) {
        ensurePrefs();
            if (fun == 0) {
                if (prefs.getString("name", null) != null)
                    return prefs.getString("name", null);
                else
                    return "";
            } else {
                if (prefs.getString("name", null) != null)
                    return prefs.getString("name", null);
                else
                    return "";
            }
    }

    public static void initPrefs() {
        if(!initialized) {
            // The same file and mode are used in ensurePrefs.
            prefs = AppConfig.appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
            initialized = true;
        }
    }

    public static void saveAvatar(String avatar) {
        // commit() writes to disk synchronously before the file below is touched. The put* helpers
        // use apply() instead.
        ensurePrefs();
        prefs.edit()
                .putString("avator", avatar).commit();
        // Any existing avator.png in the files directory is deleted whenever a new avatar value is
        // stored.
        File file = new File(AppConfig.appContext.getFilesDir() + File.separator +"avator.png");
        if (file.exists())
            file.delete();
    }

    public static int getInt(String key, int def) {
        ensurePrefs();
        return prefs.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        ensurePrefs();
        return prefs.getLong(key,def);
    }

    public static String getString(String key,String def) {
        ensurePrefs();
        return prefs.getString(key,def);
    }

    /**
     * Opens the file lazily on first use, so getters also work when initPrefs was never called. It
     * does not set initialized.
     */
    public static void ensurePrefs(){
        if(prefs==null){
            prefs = AppConfig.appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        }
    }

    public static void setName(String name) {
        ensurePrefs();
        prefs.edit().putString("name", name).commit();
    }

    public static boolean getBoolean(String key,boolean def) {
        ensurePrefs();
        return prefs.getBoolean(key,def);
    }

    public static void setSex(String sex) {
        ensurePrefs();
        prefs.edit().putString("sex", sex).commit();
    }

    /**
     * True until setFirstInstallDone stores 1. A missing "isFirstInstall" key reads as 0.
     */
    public static boolean shouldShowGuide() {
        ensurePrefs();
        return prefs.getInt("isFirstInstall", 0) == 0 ? true : false;
    }

    public static void setFirstInstallDone() {
        ensurePrefs();
        prefs.edit().putInt("isFirstInstall", 1).apply();
    }

    public static String getAvatar() {
        ensurePrefs();
        return prefs.getString("avator", null);
    }

    /**
     * Defaults to "男" when no value is stored under "sex".
     */
    public static String getSex() {
        ensurePrefs();
        if (prefs.getString("sex", null) != null)
            return prefs.getString("sex", null);
        else
            return "男";
    }

    /**
     * The put* helpers use apply(): readers see the new value at once, but the disk write happens
     * in the background.
     */
    public static void putInt(String k, int v) {
        ensurePrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(k, v);
        e.apply();
    }

    public static void putLong(String k, long v) {
        ensurePrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(k, v);
        e.apply();
    }

    public static void putString(String k, String v) {
        ensurePrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putString(k, v);
        e.apply();

    }
    public static void putBoolean(String k, boolean v) {
        ensurePrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(k, v);
        e.apply();

    }
}

package com.pelledor.alade;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;

/**
 * Fills AppConfig's context, device id and server addresses before any activity, receiver or
 * static initializer needs them.
 */
public class AladeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.appContext = getApplicationContext();
        AppConfig.contentResolver = getContentResolver();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.deviceSerial = androidId != null ? androidId : Build.SERIAL;
        AppConfig.loadServerSettings();
        AppLog.init();
        SettingsStore.initPrefs();
    }
}

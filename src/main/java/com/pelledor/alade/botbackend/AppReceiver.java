package com.pelledor.alade.botbackend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelledor.alade.AppConfig;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is written to preferences so it outlives the process, then mirrored in
        // AppConfig for in-memory checks.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("NEED_UPLOAD_APP", true).apply();
        AppConfig.needUploadApp = true;
    }
}

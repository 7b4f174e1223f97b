package com.pelledor.alade.util;

import android.app.Activity;

import lib.toast.view.ToastView;

public class ToastUtil {

    public static void showToast(final Activity activity, final String notice) {
        // The toast view is not kept, so it cannot be cancelled from here. Callers on OkHttp's
        // threads are moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastView.makeText(activity, notice).show();
            }
        });
    }
}

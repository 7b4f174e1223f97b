package com.pelledor.alade.util;

import android.app.Activity;

import lib.toast.view.ToastView;

public class ToastUtil {

    public static void showToast(Activity activity, String notice) {
        // The toast view is not kept, so it cannot be cancelled from here.
        ToastView.makeText(activity, notice).show();
    }
}

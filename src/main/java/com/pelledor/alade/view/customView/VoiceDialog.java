package com.pelledor.alade.view.customView;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.pelledor.alade.R;

/**
 * Voice input dialog: the volume or countdown image and the slide-to-cancel hints. One instance is
 * kept until releaseInstance.
 */
public class VoiceDialog extends Dialog {

    private static VoiceDialog instance;

    private VoiceDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_voice);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public static VoiceDialog create(Context context) {
        if (instance == null) {
            instance = new VoiceDialog(context);
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }
}

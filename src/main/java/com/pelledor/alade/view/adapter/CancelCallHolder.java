package com.pelledor.alade.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.speech.MySpeechSynthesizer;

public class CancelCallHolder extends MessageHolder {

    private TextView cancelButton;

    public CancelCallHolder(View itemView) {
        super(itemView);

        cancelButton = itemView.findViewById(R.id.call_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the speech is stopped: stopping runs the announcement's finish
                // callback, which places the call while this flag is set.
                AppConfig.callNotCancelled = false;
                // Speech is stopped and the cancel message queued only when both the app flag and
                // the synthesizer report speaking; the flag is then cleared.
                if(AppConfig.isSpeaking && MySpeechSynthesizer.getInstance().isSpeeching()) {
                    MySpeechSynthesizer.getInstance().stop();
                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "取消拨打"));
                    AppConfig.isSpeaking = false;
                }
                // Reset on every click, even when nothing was speaking.
                AppConfig.dialogEnded = true;
            }
        });
    }

    @Override
    public void bind(Msg msg) {
        // The label is fixed; the bound message is not read.
        cancelButton.setText("取消拨打");
    }
}

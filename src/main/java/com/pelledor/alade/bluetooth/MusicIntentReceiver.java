package com.pelledor.alade.bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.util.MusicPlayer;

/*
 * Handles media button presses; other broadcasts are received but ignored.
 */
@SuppressLint("InlinedApi")
public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Holds the context of the most recent broadcast; it is overwritten on every onReceive.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("-------------", "onReceive");
        // Any exception, such as from a null action or missing extras, is caught and printed, so
        // onReceive never throws.
        try {
            this.context = context;
            Log.e("测试",""+intent.getAction());
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // no action
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Log.e("测试",""+keyEvent.getKeyCode());
                // Only key-down is acted on, so one press triggers once rather than on both down
                // and up.
                if(keyEvent.getAction()!=KeyEvent.ACTION_DOWN)
                    return;

                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        break;
                    // Speech takes priority: while speaking, the press only stops speech and
                    // leaves music as it was.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if(MySpeechSynthesizer.getInstance().isSpeeching()){
                            MySpeechSynthesizer.getInstance().stop();
                            return;
                        }
                        if(MusicPlayer.isPlaying()){
                            MusicPlayer.pausePlayback();
                        }else{
                            MusicPlayer.play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if(MySpeechSynthesizer.getInstance().isSpeeching()){
                            MySpeechSynthesizer.getInstance().stop();
                            return;
                        }
                        // Cleared only after the speech check, so a press that just stops speech
                        // keeps the previous suspended value.
                        MusicPlayer.suspended = false;
                        if(!MusicPlayer.isPlaying()){
                            MusicPlayer.play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Set before the speech check, so a pause press records suspension even
                        // when it only stops speech.
                        MusicPlayer.suspended = true;
                        if(MySpeechSynthesizer.getInstance().isSpeeching()){
                            MySpeechSynthesizer.getInstance().stop();
                            return;
                        }
                        if(MusicPlayer.isPlaying()){
                            MusicPlayer.pausePlayback();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        MusicPlayer.playNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        MusicPlayer.playPrevious();
                        break;
                }

            } else if(intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE",0);
            } else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // no action
            } else if(intent.getAction().equals("android.intent.action.UPDATE_SUSPEND_TIME_BY_HAND")) {
                // no action
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }
}

/*
 * Wraps the SDK's SpeechSynthesizer as one shared instance that speaks text in sentence batches
 * and tells the caller when all of it has been spoken. speak() picks the audio stream, then
 * speak2Finish or speak2Send check app state, split the text into bags with rising numeric
 * utterance ids, and queue them with batchSpeak. The SDK calls back into this object as its
 * listener. onSpeechStart sets mIsSpeeching, and onSpeechFinish waits for the id stored in
 * longStringEnd before firing the stored OnSpeechFinish and resuming music. onError, stop and
 * cancel end the same way early. The instance, mOnSpeechFinish, longStringEnd and firstId carry
 * over between calls, so a new text replaces the pending callback and end id of the one before.
 */
package com.pelledor.alade.speech;

import android.Manifest;
import android.media.AudioManager;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.SpeechSynthesisEvent;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.settings.FileUtils;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MySpeechSynthesizer implements SpeechSynthesizerListener {
    /**
     * Built by getInstance on first use, replaced by switchParams and cleared by destroy, so the
     * next getInstance after destroy builds a fresh instance.
     */
    private static MySpeechSynthesizer sInstance;

    /**
     * Markers searched for inside an utterance id. In onSpeechStart and onError, ID_SEND_EVENT
     * makes the bag post a SpeechSynthesisEvent, and in onSpeechStart ID_DISABLE_WAKEUP clears
     * AppConfig.wakeUpAllowed.
     */
    public static final String ID_DISABLE_WAKEUP = "ID_DISABLE_WAKEUP";
    public static final String ID_SEND_EVENT = "ID_SEND_EVENT";
    public static final String ID_HAS_TODO = "ID_HAS_TODO";

    /**
     * Utterance id of the last batch queued; its finish marks the end of the whole text.
     */
    private int longStringEnd = 0;

    /**
     * Id of the next text's first bag. Ids go on from text to text, so a bag of an earlier text
     * still queued never carries the id a new text waits for.
     */
    private int firstId = 0;

    /**
     * Set true by onSpeechStart and resume, and false by finish, error, stop, cancel and pause;
     * stop and cancel do nothing while it is false.
     */
    private boolean mIsSpeeching;

    private SpeechSynthesizer mSpeechSynthesizer;

    /**
     * Callback of the text being spoken; every path that runs it sets it to null right after, so
     * one stored callback runs once.
     */
    private OnSpeechFinish mOnSpeechFinish;

    private MySpeechSynthesizer(boolean headphoneOn) {
        // Copies the two offline model files into AppConfig.offlineResourceDir on a separate
        // thread once write permission is granted; the model file parameters below point at these
        // copies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Permissions.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Permissions.PermissionCallback() {
                    @Override
                    public void onFailed(int requestCode) {
                        AppLog.logAndUpload("WRITE_EXTERNAL_STORAGE denied, unable to copy baidu tts files!");
                    }

                    @Override
                    public void onSuccess() {
                        FileUtils.copyAsset("bd_etts_text.dat", AppConfig.offlineResourceDir, false);
                        FileUtils.copyAsset("bd_etts_common_speech_as_mand_eng_high_am_v3.0.0_20170516.dat", AppConfig.offlineResourceDir, false);
                    }
                });
            }
        }).start();
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(AppConfig.appContext);

        // With this object as listener, every synthesis callback lands in the methods below.
        mSpeechSynthesizer.setSpeechSynthesizerListener(this);

        mSpeechSynthesizer.setAppId("YOUR_APP_ID");
        mSpeechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");

        // Only the default; each speak call sets the stream again before queuing text.
        mSpeechSynthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                SpeechSynthesizer.AUDIO_BITRATE_OPUS_18K);

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, AppConfig.defaultSpeechMode);

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "4");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "4");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "3");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "5");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOCODER_OPTIM_LEVEL, "0");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, AppConfig.offlineResourceDir + "bd_etts_text.dat");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                AppConfig.offlineResourceDir + "bd_etts_common_speech_as_mand_eng_high_am_v3.0.0_20170516.dat");

        mSpeechSynthesizer.initTts(TtsMode.ONLINE);
    }

    /**
     * Builds the instance on first call, passing the current headset state, and returns the same
     * one afterwards.
     */
    public static MySpeechSynthesizer getInstance() {
        if (sInstance == null) {
            sInstance = new MySpeechSynthesizer(BluetoothHeadsetUtil.hasHeadset());
        }
        return sInstance;
    }

    /**
     * The utterance id comes back in every listener callback, which is how onSpeechFinish
     * recognizes the last bag of a text.
     */
    private SpeechSynthesizeBag getSpeechSynthesizeBag(String text, String tag) {
        SpeechSynthesizeBag speechSynthesizeBag = new SpeechSynthesizeBag();
        speechSynthesizeBag.setText(text);
        speechSynthesizeBag.setUtteranceId(tag);
        return speechSynthesizeBag;
    }

    /**
     * Returns without speaking or calling back when the callback or synthesizer is null, the text
     * is empty, or the recognizer is listening.
     */
    private void speak2Finish(String text, OnSpeechFinish onSpeechFinish) {
        if (onSpeechFinish == null || mSpeechSynthesizer == null) {
            return;
        }

        // When commands are not accepted, the callback is reported as finished at once, so the
        // caller's flow goes on. Music paused by others is resumed if listening and nothing is
        // speaking.
        if (!AppConfig.isReadyForCommands) {
            mOnSpeechFinish = onSpeechFinish;
            mOnSpeechFinish.onSpeechFinish();
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
                MusicPlayer.play();
            }
            return;
        }
        // An empty text posts a toast and leaves mOnSpeechFinish holding whatever it held before.
        if (text == null || text.equals("")) {
            EventBus.getDefault().post(ToastEvent.obtain("\u8bed\u97f3\u5408\u6210\u51fa\u9519\uff1a\u5408\u6210\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a"));
            return;
        }
        if (MySpeechRecognizer.getInstance().isListening()) {
            AppLog.logAndUpload("SpeechRecognizer is listening, speech canceled. text: %s", text);
            return;
        }
        // Stored before queuing so the listener, stop and cancel can run it; an earlier pending
        // callback is dropped without being called.
        mOnSpeechFinish = onSpeechFinish;

        List<SpeechSynthesizeBag> bags = new ArrayList<>();

        // Split at full stops and batch the sentences into groups of five
        String[] strArray = text.split("\u3002");
        StringBuffer stringBuffer = new StringBuffer();
        // Each multiple-of-five index i ends a bag holding sentences i-4..i, and sentences after
        // the last multiple of five go out one per bag, each bag's id being firstId + i. With 12
        // sentences the bags are 0 (s0), 5 (s1-s5), 10 (s6-s10) and 11 (s11), counted from
        // firstId. The split drops the full stops themselves.
        for (int i = 0; i < strArray.length; i++) {
            if (i % 5 == 0) {
                // longStringEnd ends as the last bag's id, firstId + length - 1, which is the id
                // onSpeechFinish waits for. If the text holds only full stops, split returns no
                // elements, no bags are queued and longStringEnd keeps its previous value.
                longStringEnd = firstId + i;
                stringBuffer.append(strArray[i]);
                bags.add(getSpeechSynthesizeBag(stringBuffer.toString(), String.valueOf(firstId + i)));
                stringBuffer.delete(0, stringBuffer.length());
            } else if (i >= strArray.length - (strArray.length - 1) % 5) {
                longStringEnd = firstId + i;
                bags.add(getSpeechSynthesizeBag(strArray[i], String.valueOf(firstId + i)));
            } else {
                stringBuffer.append(strArray[i]);
            }
        }
        // Each bag id is firstId plus an index below the length, so advancing by the sentence
        // count keeps the next text's ids above all of these.
        firstId += strArray.length;
        // Queues the bags; start, finish and error callbacks arrive later through the listener
        // methods.
        mSpeechSynthesizer.batchSpeak(bags);
    }

    /**
     * Same checks and splitting as speak2Finish, but it stores no callback. The end of its last
     * bag runs whatever callback is still stored or, if none, logs that none exists.
     */
    private void speak2Send(String text, boolean isDelay) {
        if (!AppConfig.isReadyForCommands) {
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
                MusicPlayer.play();
            }
            return;
        }
        if (text == null || text.equals("")) {
            EventBus.getDefault().post(ToastEvent.obtain("\u8bed\u97f3\u5408\u6210\u51fa\u9519\uff1a\u5408\u6210\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a"));
            return;
        }
        if (MySpeechRecognizer.getInstance().isListening()) {
            AppLog.logAndUpload("SpeechRecognizer is listening, speech canceled. text: %s", text);
            return;
        }

        List<SpeechSynthesizeBag> bags = new ArrayList<>();

        String[] strArray = text.split("\u3002");
        StringBuffer stringBuffer = new StringBuffer();
        // Same grouping and id numbering as speak2Finish, sharing firstId and longStringEnd with
        // it.
        for (int i = 0; i < strArray.length; i++) {
            if (i % 5 == 0) {
                longStringEnd = firstId + i;
                stringBuffer.append(strArray[i]);
                bags.add(getSpeechSynthesizeBag(stringBuffer.toString(), String.valueOf(firstId + i)));
                stringBuffer.delete(0, stringBuffer.length());
            } else if (i >= strArray.length - (strArray.length - 1) % 5) {
                longStringEnd = firstId + i;
                bags.add(getSpeechSynthesizeBag(strArray[i], String.valueOf(firstId + i)));
            } else {
                stringBuffer.append(strArray[i]);
            }
        }
        firstId += strArray.length;
        mSpeechSynthesizer.batchSpeak(bags);
    }

    /**
     * Releases the current synthesizer through destroy, then builds and initializes a new one.
     */
    public static void switchParams(boolean headphoneOn) {
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
        sInstance = new MySpeechSynthesizer(headphoneOn);
    }

    /**
     * Only acts while speaking. It stops the SDK, allows wake-up again, fires and clears the
     * callback, and resumes paused music unless in car mode.
     */
    public void cancel() {
        if (mIsSpeeching) {
            mSpeechSynthesizer.stop();
            mIsSpeeching = false;
            AppConfig.wakeUpAllowed = true;
            if (mOnSpeechFinish != null) {
                mOnSpeechFinish.onSpeechFinish();
                mOnSpeechFinish = null;
            }
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking && !AppConfig.isCarMode) {
                MusicPlayer.play();
            }
        }
    }

    /**
     * Frees the SDK's custom resources and releases it, and clears sInstance so getInstance builds
     * a new object.
     */
    public void destroy() {
        AppConfig.wakeUpAllowed = true;

        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.freeCustomResource();
            mSpeechSynthesizer.release();
        }
        sInstance = null;
    }

    public boolean isSpeeching() {
        return mIsSpeeching;
    }

    @Override
    public void onError(String utteranceId, SpeechError error) {
        mIsSpeeching = false;
        AppConfig.wakeUpAllowed = true;

        // Reports failed synthesis only for bags whose id carries the ID_SEND_EVENT marker.
        if (utteranceId.contains(ID_SEND_EVENT)) {
            EventBus.getDefault().post(SpeechSynthesisEvent.obtain(false));
        }
        // An error on any bag fires and clears the callback, so a later finish of the last bag
        // finds none and only logs.
        if (mOnSpeechFinish != null) {
            mOnSpeechFinish.onSpeechFinish();
            mOnSpeechFinish = null;
        }
        if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking && !AppConfig.isCarMode) {
            MusicPlayer.play();
        }
        EventBus.getDefault().post(ToastEvent.obtain("\u8bed\u97f3\u5408\u6210\u51fa\u9519\uff1a" + error.description));
        AppLog.logAndUpload("\u8bed\u97f3\u5408\u6210\u51fa\u9519\uff1a%s  errorCode=%s  utteranceId=%s",
                error.description, error.code, utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        // Ignores every bag but the one whose id equals longStringEnd. A text of 3 sentences from
        // firstId 0 ends at id "2"; if a new text is queued first, longStringEnd moves and "2" is
        // ignored.
        if (!utteranceId.equals(String.valueOf(longStringEnd))) {
            return;
        }
        try {
            // Holds the listener thread one second before the end is reported and music resumes.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mIsSpeeching = false;
        if (mOnSpeechFinish != null) {
            mOnSpeechFinish.onSpeechFinish();
            mOnSpeechFinish = null;

            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking && !AppConfig.isCarMode) {
                MusicPlayer.play();
            }
        } else {
            // With no callback stored, music resumes without the car-mode check and the missing
            // callback is logged.
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
                MusicPlayer.play();
            }
            AppLog.logAndUpload("No OnSpeechFinish!");
        }
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        // Set on each bag's start, so it is true again after each bag begins.
        mIsSpeeching = true;
        if (utteranceId.contains(ID_SEND_EVENT)) {
            EventBus.getDefault().post(SpeechSynthesisEvent.obtain(true));
        }
        if (utteranceId.contains(ID_DISABLE_WAKEUP)) {
            AppConfig.wakeUpAllowed = false;
        }
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {
    }

    /**
     * While paused, mIsSpeeching is false, so stop and cancel do nothing until resume sets it
     * again.
     */
    public void pause() {
        mSpeechSynthesizer.pause();
        mIsSpeeching = false;
        AppConfig.wakeUpAllowed = true;
    }

    public void resume() {
        mSpeechSynthesizer.resume();
        mIsSpeeching = true;
    }

    /**
     * Uses the voice call stream while the headset microphone is on, otherwise the music stream,
     * then speaks with a callback.
     */
    public void speak(String text, OnSpeechFinish onSpeechFinish) {
        if (onSpeechFinish == null || mSpeechSynthesizer == null) {
            return;
        }
        mSpeechSynthesizer.setAudioStreamType(BluetoothHeadsetUtil.isMicOn() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        speak2Finish(text, onSpeechFinish);
    }

    /**
     * Same stream choice as the other overload, but speaks without registering a callback.
     */
    public void speak(String text, boolean isDelay) {
        mSpeechSynthesizer.setAudioStreamType(BluetoothHeadsetUtil.isMicOn() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        speak2Send(text, isDelay);
    }

    /**
     * Same steps as cancel: only while speaking, it stops, allows wake-up, fires the callback once
     * and resumes music outside car mode.
     */
    public void stop() {
        if (mIsSpeeching) {
            mSpeechSynthesizer.stop();
            mIsSpeeching = false;
            AppConfig.wakeUpAllowed = true;
            if (mOnSpeechFinish != null) {
                mOnSpeechFinish.onSpeechFinish();
                mOnSpeechFinish = null;
            }
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking && !AppConfig.isCarMode) {
                MusicPlayer.play();
            }
        }
    }

    /**
     * Run once per stored text when its last bag finishes, on error, on stop or cancel, or at once
     * when commands are not accepted.
     */
    public interface OnSpeechFinish {
        void onSpeechFinish();
    }
}

/*
 * Wraps a single speech-recognition EventManager in a lazily created singleton that starts, stops
 * and cancels recognition and turns engine callbacks into app events. startListening and readFile
 * send a start command, one for live audio and one for a stream taken from InFileStream, and set
 * mIsListening. That flag blocks a second start until a final result, an error finish or cancel
 * clears it. onEvent passes the final text to ResponseHandler, tells the two optional listeners
 * about readiness and errors, posts state, volume and toast events, and may resume MusicPlayer
 * after a failure.
 */
package com.pelledor.alade.speech;

import android.Manifest;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.SpeechRecognitionEvent;
import com.pelledor.alade.model2.VolumeChangeEvent;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.botbackend.ResponseHandler;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.Permissions;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MySpeechRecognizer implements EventListener {

    private static MySpeechRecognizer sInstance;

    private EventManager asr;
    private onBeginOfSpeech beginOfSpeech;
    private onTranslate translate;

    /**
     * Start parameters for live recognition. stopListening and cancel also send them.
     */
    private String json = "{\"accept-audio-data\":false,\"disable-punctuation\":false," +
        "\"accept-audio-volume\":true,\"pid\":1536," +
        "\"sound_end\":0x7f070005,\"sound_cancel\":0x7f070000," +
        "\"sound_error\":0x7f070001,\"sound_start\":0x7f0d0003}";

    /**
     * The infile value names a static factory as a string, and readFile passes it to the engine
     * instead of the live parameters.
     */
    private String opus_json = "{\"infile\":\"#com.pelledor.alade.speech.InFileStream.create16kStream()\",\"accept-audio-volume\":true}";

    /**
     * Set by each start method. Only a final partial result, an error finish or cancel clears it,
     * and stopListening leaves it set.
     */
    private boolean mIsListening;

    private MySpeechRecognizer() {
        // 初始化百度EventManager类
        asr = EventManagerFactory.create(AppConfig.appContext, "asr");
        // Registering here routes every engine callback to onEvent.
        asr.registerListener(this);
    }

    public static MySpeechRecognizer getInstance() {
        if (sInstance == null) {
            sInstance = new MySpeechRecognizer();
        }
        return sInstance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a new engine. A caller that still holds
     * this instance has an asr that is now null.
     */
    public void destroy() {
        if (asr != null) {
            asr.unregisterListener(this);
        }
        asr = null;
        sInstance = null;
    }
	
    public void setSpeechListener(onBeginOfSpeech listener) {
        this.beginOfSpeech = listener;
    }
	
    public void setTranslateListener(onTranslate onTrans) {
        this.translate = onTrans;
    }
	
	public void releaseTranslate() {
		if(translate != null)
			translate = null;
	}
	
    /**
     * ASR的回调函数.
     * 实现回调的方法
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.e("测试","onEvent："+ name + "===" + params);
        // READY notifies both listeners if they are set.
        if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_READY)) {
            if (beginOfSpeech != null) {
                beginOfSpeech.Begin2Speech();
            }
            if(translate != null) {
                translate.begin();
            }
            AppLog.logDebug("Speech recognition start");
        } else if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL)) {
            // Only the final partial result is used, and only its first candidate. isMusicPlaying
            // is set before the text goes to ResponseHandler.
            RecogResult recogResult = RecogResult.parseJson(params);
            String[] results = recogResult.getResultsRecognition();
            if (recogResult.isFinalResult()) {
                EventBus.getDefault().post(SpeechRecognitionEvent.obtain(false));
                AppLog.logDebug("Speech recognition success! raw result: %s", results[0]);
                mIsListening = false;
				AppConfig.isMusicPlaying = true;
                ResponseHandler.onUserText(results[0]);
            }
        } else if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_FINISH)) {
            Log.e("测试","语音识别结束");
            // Every finish posts the not-listening state. A finish without an error changes
            // nothing else.
            EventBus.getDefault().post(SpeechRecognitionEvent.obtain(false));
            RecogResult recogResult = RecogResult.parseJson(params);
            if (recogResult.hasError()) {
                if (beginOfSpeech != null) {
                    beginOfSpeech.Error();
                }
                if(translate != null) {
                    translate.error();
                }
                EventBus.getDefault().post(ToastEvent.obtain(recogError(recogResult.getError())));
                mIsListening = false;
                AppConfig.isRecording = false;
				// Resumes music only in listening mode, when focus loss has not suspended it and
				// speech output is not active.
				if(AppConfig.isListening && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
					MusicPlayer.play();
				}
                return;
            }
        } else if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_ERROR)) {
            // Unlike an error finish, this branch leaves mIsListening set and also requires that
            // the music was paused by something else.
            AppConfig.isRecording = false;
            if(AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
                MusicPlayer.play();
            }
        } else if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_END)) {
            EventBus.getDefault().post(SpeechRecognitionEvent.obtain(false));
        } else if (name.equals(SpeechConstant.CALLBACK_EVENT_ASR_VOLUME)) {
            Volume vol = parseVolumeJson(params);
            // Uses integer division, so a volume of 65 gives 3. If parsing failed, volume stays -1
            // and -1 / 20 gives 0.
            EventBus.getDefault().post(VolumeChangeEvent.obtain(vol.volume / 20));
        }
    }


    /**
     * The -1 defaults remain when a key is missing. Only volume is read elsewhere in this class.
     */
    private class Volume {
        private int volumePercent = -1;
        private int volume = -1;
        private String origalJson;
    }
    /**
     * If "volume-percent" is missing, the exception skips reading "volume" as well, and the partly
     * filled object is returned.
     */
    private Volume parseVolumeJson(String jsonStr) {
        Volume vol = new Volume();
        vol.origalJson = jsonStr;
        try {
            JSONObject json = new JSONObject(jsonStr);
            vol.volumePercent = json.getInt("volume-percent");
            vol.volume = json.getInt("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vol;
    }

    public void startListening() {
        // Asks for the permission on every call, before the guard, and does not wait for the
        // answer.
        Permissions.requestPermission(Manifest.permission.RECORD_AUDIO);
        if (!mIsListening) {
            mIsListening = true;
            asr.send(SpeechConstant.ASR_START, json, null, 0, 0);
			EventBus.getDefault().post(SpeechRecognitionEvent.obtain(true));
            AppLog.logDebug("Speech recognition started");
        }
    }
	
	public void readFile() {
		Permissions.requestPermission(Manifest.permission.RECORD_AUDIO);
        if (!mIsListening) {
            mIsListening = true;
            asr.send(SpeechConstant.ASR_START, opus_json, null, 0, 0);
			EventBus.getDefault().post(SpeechRecognitionEvent.obtain(true));
			AppLog.logDebug("Speech recognition started");
        }
	}

    public boolean isListening() {
        return mIsListening;
    }

    public void stopListening() {
        if (mIsListening) {
            // Only asks the engine to stop. The flag is cleared later by the final-result or
            // finish callback.
            asr.send(SpeechConstant.ASR_STOP, json, null, 0, 0);
        }
    }

    public void cancel() {
        if (mIsListening) {
            asr.send(SpeechConstant.ASR_CANCEL, json, null, 0, 0);
            // Clears the flag at once. The music check here does not look at isSpeaking.
            mIsListening = false;
			EventBus.getDefault().post(SpeechRecognitionEvent.obtain(false));
            AppLog.logDebug("Speech recognition canceled");
            if(AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended ) {
                MusicPlayer.play();
            }
        }
    }

    public String normalizeMessage(String message) {
        // remove punctuations
        return message.replaceAll("[，。]", "");
    }
    /**
     * 错误提示
     */
    public String recogError(int error) {
        String msg = "";
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                msg = "连接超时";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                msg = "服务端错误";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                msg = "其它客户端错误";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_AUDIO:
                msg = "没有匹配的识别结果";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                msg = "没有匹配的识别结果";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                msg = "没有匹配的识别结果";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                msg = "引擎忙";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                msg = "权限不足";
                break;
            default:
                msg = "未知错误:" + error;
                break;
        }
        return msg;
    }
    //语音识别监听接口
    public interface onBeginOfSpeech {
        void Begin2Speech();

        void Error();
    }
	
    public interface onTranslate {
        void begin();

        void error();
    }
	
}

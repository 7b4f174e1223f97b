// Stand-in for Baidu text-to-speech (com.baidu.tts.client): the cloud voice can't be had, so each queued
// utterance is "spoken" one character per tick of the main looper's clock (the pace set by PARAM_SPEED),
// reported to the listener in order, and its text kept for getSpokenTexts().
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * No audio is made: setContext, setAppId, setApiKey, setAudioStreamType and freeCustomResource do
 * nothing, initTts accepts any mode, onSynthesizeDataArrived is never called, and synthesis start
 * and finish are reported together as speech starts.
 */
public class SpeechSynthesizer {
    public static final String PARAM_AUDIO_RATE = "audio_rate";
    public static final String AUDIO_BITRATE_OPUS_18K = "opus_18k";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_VOCODER_OPTIM_LEVEL = "vocoder_optim_level";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";

    private static SpeechSynthesizer sInstance;
    private static final List<String> spoken = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final LinkedList<SpeechSynthesizeBag> queue = new LinkedList<>();
    private SpeechSynthesizerListener listener;
    private boolean initialized;
    private boolean paused;
    /** Characters of the queue's head already spoken; -1 while it has not started. */
    private int progress = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public static synchronized SpeechSynthesizer getInstance() {
        if (sInstance == null) {
            sInstance = new SpeechSynthesizer();
        }
        return sInstance;
    }

    /** Every utterance spoken so far, in order. */
    public static List<String> getSpokenTexts() {
        synchronized (spoken) {
            return new ArrayList<>(spoken);
        }
    }

    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized void initTts(TtsMode mode) {
        initialized = true;
    }

    /**
     * Before initTts or after release, only the first bag gets an error, code -1; the rest are
     * dropped.
     */
    public void batchSpeak(List<SpeechSynthesizeBag> bags) {
        synchronized (this) {
            if (initialized) {
                queue.addAll(bags);
                if (progress < 0 && !paused) {
                    schedule(0);
                }
                return;
            }
        }
        if (!bags.isEmpty()) {
            final String id = bags.get(0).utteranceId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(id, new SpeechError(-1, "engine not initialized"));
                    }
                }
            });
        }
    }

    public synchronized void pause() {
        paused = true;
        handler.removeCallbacks(tick);
    }

    public synchronized void resume() {
        if (paused) {
            paused = false;
            if (!queue.isEmpty()) {
                schedule(0);
            }
        }
    }

    public synchronized void stop() {
        queue.clear();
        progress = -1;
        paused = false;
        handler.removeCallbacks(tick);
    }

    public void freeCustomResource() {
    }

    public synchronized void release() {
        stop();
        initialized = false;
        listener = null;
    }

    /** One step of the queue's head: its start, one more character, or its finish. The listener is called outside the lock. */
    private void step() {
        SpeechSynthesizeBag bag;
        int at;
        int length;
        synchronized (this) {
            bag = queue.peek();
            if (bag == null || paused) {
                return;
            }
            length = bag.text == null ? 0 : bag.text.length();
            at = ++progress;
            if (at > length) {
                queue.poll();
                progress = -1;
                if (!queue.isEmpty()) {
                    schedule(0);
                }
            } else {
                schedule(at == length ? 0 : pace());
            }
        }
        SpeechSynthesizerListener l = listener;
        if (l == null) {
            return;
        }
        String id = bag.utteranceId;
        if (at == 0) {
            synchronized (spoken) {
                spoken.add(bag.text);
            }
            l.onSynthesizeStart(id);
            l.onSynthesizeFinish(id);
            l.onSpeechStart(id);
        } else if (at > length) {
            l.onSpeechFinish(id);
        } else {
            l.onSpeechProgressChanged(id, at);
        }
    }

    /** Milliseconds a character takes at PARAM_SPEED (0-9, default 5). */
    private int pace() {
        int speed = 5;
        try {
            speed = Integer.parseInt(params.get(PARAM_SPEED));
        } catch (NumberFormatException e) {
            // the default speed
        }
        // At speed 5 this is 1200 / 6 = 200 ms a character; speed 9 gives 120 ms, speed 0 gives
        // 1200 ms.
        return 1200 / (speed + 1);
    }

    private void schedule(long delay) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delay);
    }
}

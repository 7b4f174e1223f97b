// Stand-in for Baidu speech recognition (com.baidu.speech): the cloud recogniser and the microphone can't be
// had, so what the user says is handed in as text (setUtterance) and answered with the engine's events and
// result JSON on the main looper. In "infile" mode the named stream is read to its end before answering.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each asr.start posts ready, then one volume event, or reads the infile stream; asr.stop or the
 * stream's end posts the partials, final result, finish and end, which are dropped once a later
 * start or a cancel marks the session cancelled.
 */
public class EventManagerFactory {

    /** Root mean square of a voice at conversational loudness, for the volume events when no audio is read. */
    private static final int VOICE_RMS = 4000;

    private static String utterance;

    /**
     * The context and name are ignored; every engine made here shares the one pending utterance.
     */
    public static EventManager create(Context context, String name) {
        return new Engine();
    }

    /** What the user says next; taken by the recognition that ends next (null or "" is silence). */
    public static synchronized void setUtterance(String text) {
        utterance = text;
    }

    private static synchronized String takeUtterance() {
        String text = utterance;
        utterance = null;
        return text == null ? "" : text;
    }

    private static class Session {
        boolean answered;
        boolean cancelled;
    }

    private static class Engine implements EventManager {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private volatile Session session;

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if (SpeechConstant.ASR_START.equals(name)) {
                if (session != null) {
                    session.cancelled = true;
                }
                final Session s = session = new Session();
                post(s, SpeechConstant.CALLBACK_EVENT_ASR_READY, "{}");
                String infile = null;
                try {
                    infile = new JSONObject(params).optString("infile", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (infile == null) {
                    post(s, SpeechConstant.CALLBACK_EVENT_ASR_VOLUME, volumeJson(VOICE_RMS));
                } else {
                    readInfile(s, infile);
                }
            } else if (SpeechConstant.ASR_STOP.equals(name)) {
                if (session != null) {
                    answer(session);
                }
            } else if (SpeechConstant.ASR_CANCEL.equals(name)) {
                if (session != null) {
                    session.cancelled = true;
                    session = null;
                }
            }
        }

        /** Calls the "#package.Class.method()" that names the 16 kHz 16-bit PCM stream and reads it on its own thread. */
        private void readInfile(final Session s, String infile) {
            final InputStream in;
            try {
                String call = infile.substring(1, infile.indexOf('('));
                int dot = call.lastIndexOf('.');
                in = (InputStream) Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1)).invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                finishWithError(s, SpeechRecognizer.ERROR_AUDIO, "infile stream unavailable");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] frame = new byte[640];
                    try {
                        int n;
                        while ((n = in.read(frame)) > 0) {
                            long sum = 0;
                            for (int i = 0; i + 1 < n; i += 2) {
                                int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
                                sum += (long) sample * sample;
                            }
                            if (!s.answered) {
                                post(s, SpeechConstant.CALLBACK_EVENT_ASR_VOLUME, volumeJson((int) Math.sqrt(sum / Math.max(1, n / 2))));
                            }
                        }
                    } catch (IOException e) {
                        // a closed pipe ends the audio like its end does
                    }
                    answer(s);
                }
            }).start();
        }

        /** Speech has ended: the utterance as growing partial results, then the final result, finish and end. */
        private void answer(Session s) {
            synchronized (s) {
                if (s.answered || s.cancelled) {
                    return;
                }
                s.answered = true;
            }
            if (session == s) {
                session = null;
            }
            String text = takeUtterance();
            if (text.isEmpty()) {
                finishWithError(s, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "No speech input");
                return;
            }
            // Partials grow two characters at a time: a four-character utterance gives its first
            // two, then the whole as final_result; one or two characters give only the final.
            for (int i = 2; i < text.length(); i += 2) {
                post(s, SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, resultJson(text.substring(0, i), "partial_result"));
            }
            post(s, SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, resultJson(text, "final_result"));
            post(s, SpeechConstant.CALLBACK_EVENT_ASR_FINISH, errorJson(0, "Speech Recognize success."));
            post(s, SpeechConstant.CALLBACK_EVENT_ASR_END, "{}");
        }

        private void finishWithError(Session s, int error, String desc) {
            post(s, SpeechConstant.CALLBACK_EVENT_ASR_FINISH, errorJson(error, desc));
            post(s, SpeechConstant.CALLBACK_EVENT_ASR_END, "{}");
        }

        private void post(final Session s, final String name, final String params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (s.cancelled) {
                        return;
                    }
                    for (EventListener listener : listeners) {
                        listener.onEvent(name, params, null, 0, 0);
                    }
                }
            });
        }
    }

    private static String volumeJson(int rms) {
        // At VOICE_RMS, 4000 / 16 = 250 for volume, and 250 / 6 = 41 for volume-percent.
        int volume = rms / 16;
        try {
            return new JSONObject().put("volume-percent", Math.min(100, volume / 6)).put("volume", volume).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String resultJson(String text, String type) {
        try {
            return new JSONObject().put("results_recognition", new JSONArray().put(text))
                    .put("result_type", type).put("error", 0).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String errorJson(int error, String desc) {
        try {
            return new JSONObject().put("error", error).put("desc", desc).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

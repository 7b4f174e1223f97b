package com.pelledor.alade.model2;

public class SpeechRecognitionEvent {
    private static SpeechRecognitionEvent instance;
    private static boolean enabled;
    private SpeechRecognitionEvent() {}

    /**
     * Each call overwrites the shared flag for every holder of the instance.
     */
    public static SpeechRecognitionEvent obtain(boolean enabled) {
        SpeechRecognitionEvent.enabled = enabled;
        if (instance == null) {
            instance = new SpeechRecognitionEvent();
            return instance;
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

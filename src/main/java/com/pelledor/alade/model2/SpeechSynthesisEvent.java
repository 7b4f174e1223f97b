package com.pelledor.alade.model2;

public class SpeechSynthesisEvent {
    private static SpeechSynthesisEvent instance;
    private static boolean enabled;
    private SpeechSynthesisEvent() {}

    /**
     * Each call overwrites the shared flag before returning the instance.
     */
    public static SpeechSynthesisEvent obtain(boolean enabled) {
        SpeechSynthesisEvent.enabled = enabled;
        if (instance == null) {
            instance = new SpeechSynthesisEvent();
            return instance;
        }
        return instance;
    }
}

package com.pelledor.alade.model2;

public class ToastEvent {
    private static ToastEvent instance;
    private static String text;
    private ToastEvent() {}

    /**
     * Replaces the shared text on every call; a null argument makes getText return null.
     */
    public static ToastEvent obtain(String text) {
        ToastEvent.text = text;
        if (instance == null) {
            instance = new ToastEvent();
            return instance;
        }
        return instance;
    }

    public String getText() {
        return text;
    }
}

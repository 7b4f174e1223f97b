package com.pelledor.alade.model2;

public class TextSingleton {
    private static TextSingleton instance;
    private static String text;
    private TextSingleton() {}

    /**
     * Replaces the shared text on every call; a null argument makes getText return null.
     */
    public static TextSingleton obtain(String text) {
        TextSingleton.text = text;
        if (instance == null) {
            instance = new TextSingleton();
            return instance;
        }
        return instance;
    }

    public String getText() {
        return text;
    }
}

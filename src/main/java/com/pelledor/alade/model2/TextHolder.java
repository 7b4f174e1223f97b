package com.pelledor.alade.model2;

/**
 * Immutable holder for one string, which may be null.
 */
public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}

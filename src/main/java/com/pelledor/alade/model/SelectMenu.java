/*
 * Mutable holder pairing an original text with a translation text and an icon Drawable. The
 * constructor sets all three and setters can replace each one later; no value is checked for null,
 * so getters return whatever was last stored.
 */
package com.pelledor.alade.model;

import android.graphics.drawable.Drawable;

public class SelectMenu {

    private String originalText;
    private Drawable translateIcon;
    private String translationText;

    public SelectMenu(String originalText, Drawable translateIcon, String translationText) {

        this.originalText = originalText;
        this.translateIcon = translateIcon;
        this.translationText = translationText;
    }

    public String getOriginalText() {
        return originalText;
    }

    public Drawable getTranslateIcon() {
        return translateIcon;
    }

    public String getTranslationText() {
        return translationText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public void setTranslateIcon(Drawable translateIcon) {
        this.translateIcon = translateIcon;
    }

    public void setTranslationText(String translationText) {
        this.translationText = translationText;
    }
}

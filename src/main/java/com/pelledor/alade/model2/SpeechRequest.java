/*
 * A request that carries text, four flags and an optional MySpeechSynthesizer finish callback.
 * Only the callback can change after construction, and clearOnFinish removes it.
 */
package com.pelledor.alade.model2;

import com.pelledor.alade.speech.MySpeechSynthesizer;

public class SpeechRequest {

    private String text;
    private boolean queueable;
    private boolean silent;
    private boolean repeat;
    private boolean enabled;
    private MySpeechSynthesizer.OnSpeechFinish onFinish;

    /**
     * Short form with these defaults: queueable, silent and enabled are true, and repeat is false.
     */
    public SpeechRequest(String text, MySpeechSynthesizer.OnSpeechFinish onFinish) {
        this.text = text;
        this.onFinish = onFinish;
        this.silent = true;
        this.queueable = true;
        this.repeat = false;
        this.enabled = true;
    }

    /**
     * Full form. The arguments are stored as given, with no checks for null text or a null
     * callback.
     */
    public SpeechRequest(String text, boolean queueable, boolean silent, boolean repeat,
                         boolean enabled, MySpeechSynthesizer.OnSpeechFinish onFinish) {
        this.text = text;
        this.enabled = enabled;
        this.queueable = queueable;
        this.silent = silent;
        this.repeat = repeat;
        this.onFinish = onFinish;
    }

    public String getText() {
        return text;
    }

    public boolean isQueueable() {
        return queueable;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MySpeechSynthesizer.OnSpeechFinish getOnFinish() {
        return onFinish;
    }

    /**
     * After this, getOnFinish returns null, so callers must null-check before invoking it.
     */
    public void clearOnFinish() {
        onFinish = null;
    }

}

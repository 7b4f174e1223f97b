package com.pelledor.alade.model2;

/**
 * Asks the chat list to scroll to its last message when enabled.
 */
public class ScrollBottomEvent {
    private boolean enabled;

    public ScrollBottomEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

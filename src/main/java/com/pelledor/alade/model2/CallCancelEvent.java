package com.pelledor.alade.model2;

/**
 * Always enabled: there is no setter and the constructor sets true.
 */
public class CallCancelEvent {
    private boolean enabled;

    public CallCancelEvent() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

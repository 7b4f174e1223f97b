package com.pelledor.alade.model2;

/**
 * Always enabled: there is no setter and the constructor sets true.
 */
public class ToggleState {
    private boolean enabled;

    public ToggleState() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

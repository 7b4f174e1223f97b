package com.pelledor.alade.model2;

/**
 * Holds a flag that can only be set.
 */
public class WakeUpSwitchEvent {
    private boolean enabled;

    public WakeUpSwitchEvent() {

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}

package com.pelledor.alade.model2;

/**
 * Carries a boolean fixed at construction.
 */
public class BleConnectEvent {
    private boolean enabled;

    public BleConnectEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

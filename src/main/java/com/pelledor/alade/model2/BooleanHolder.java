package com.pelledor.alade.model2;

/**
 * Carries a boolean fixed at construction.
 */
public class BooleanHolder {
    private boolean enabled;

    public BooleanHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

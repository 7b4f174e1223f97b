package com.pelledor.alade.model2;

/**
 * Holds a flag that can only be set.
 */
public class EnabledSetter {
    private boolean enabled;

    public EnabledSetter() {

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}

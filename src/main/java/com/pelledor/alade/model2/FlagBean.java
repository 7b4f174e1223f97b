package com.pelledor.alade.model2;

/**
 * The public field can be changed after construction.
 */
public class FlagBean {
    public boolean enabled;

    public FlagBean(boolean turnOn) {
        this.enabled = turnOn;
    }

}

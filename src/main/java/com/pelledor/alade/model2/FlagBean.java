package com.pelledor.alade.model2;

/**
 * The public field can be changed after construction.
 */
public class FlagBean {
    public boolean turnOn;

    public FlagBean(boolean turnOn) {
        this.turnOn = turnOn;
    }

}

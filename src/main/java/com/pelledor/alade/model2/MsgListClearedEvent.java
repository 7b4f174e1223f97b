package com.pelledor.alade.model2;

/**
 * The public field can be changed after construction.
 */
public class MsgListClearedEvent {
    public boolean enabled;

    public MsgListClearedEvent(boolean turnOn) {
        this.enabled = turnOn;
    }

}

package com.pelledor.alade.model2;

public class KeyboardStateEvent {
    /**
     * Public and static, so it can be written directly and is shared by every holder.
     */
    public static boolean enabled;
    private static KeyboardStateEvent instance;

    private KeyboardStateEvent() {}

    public static KeyboardStateEvent obtain(boolean enabled) {
        KeyboardStateEvent.enabled = enabled;
        if (instance == null) {
            instance = new KeyboardStateEvent();
            return instance;
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

package com.pelledor.alade.model2;

public class ToggleSingleton {
    private static ToggleSingleton instance;
    private static boolean enabled;

    private ToggleSingleton() {}

    /**
     * Every call overwrites the static flag, so all holders of the instance see the latest value.
     */
    public static ToggleSingleton obtain(boolean enabled) {
        if (instance == null)
            instance = new ToggleSingleton();
        ToggleSingleton.enabled = enabled;
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

package com.pelledor.alade.model2;

public class BooleanSingleton {
    private static BooleanSingleton instance;
    private static boolean enabled;
    private BooleanSingleton() {}

    /**
     * Each call overwrites the shared flag for every holder of the instance.
     */
    public static BooleanSingleton obtain(boolean enabled) {
        BooleanSingleton.enabled = enabled;
        if (instance == null) {
            instance = new BooleanSingleton();
            return instance;
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

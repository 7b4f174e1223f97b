package com.pelledor.alade.model2;

public class StateSingleton {
    private static StateSingleton instance;
    private static boolean enabled;
    private StateSingleton() {}

    /**
     * Each call overwrites the shared flag before returning the instance.
     */
    public static StateSingleton obtain(boolean enabled) {
        StateSingleton.enabled = enabled;
        if (instance == null) {
            instance = new StateSingleton();
            return instance;
        }
        return instance;
    }
}

package com.pelledor.alade.model2;

public class GlobalFlagSingleton {
    /**
     * Public and static, so it can be written directly and is shared by every holder.
     */
    public static boolean enabled;
    private static GlobalFlagSingleton instance;

    private GlobalFlagSingleton() {}

    public static GlobalFlagSingleton obtain(boolean enabled) {
        GlobalFlagSingleton.enabled = enabled;
        if (instance == null) {
            instance = new GlobalFlagSingleton();
            return instance;
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

/*
 * Process-wide single holder of an enabled flag and a level. Every obtain call overwrites both
 * static values and returns the same instance, so every holder reads whatever the latest call
 * stored.
 */
package com.pelledor.alade.model2;

public class LevelSingleton {
    private static LevelSingleton instance;
    private static int level;
    private static boolean enabled;
    private LevelSingleton() {}

    public static LevelSingleton obtain(boolean enabled, int level) {
        LevelSingleton.enabled = enabled;
        LevelSingleton.level = level;
        if (instance == null) {
            instance = new LevelSingleton();
            return instance;
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }
}

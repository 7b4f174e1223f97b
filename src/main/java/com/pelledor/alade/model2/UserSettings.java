package com.pelledor.alade.model2;

/**
 * Public fields allow direct writes besides the getters.
 */
public class UserSettings {
    public boolean voiceWakeup;
    public boolean offlineMode;
    public boolean notify;
    public boolean autoUpdate;
    public boolean vibrate;
    public boolean locked;

    public int volume;
    public String name;

    /**
     * vibrate comes last in the arguments; locked is not a parameter and always starts false.
     */
    public UserSettings(boolean voiceWakeup, boolean offlineMode, boolean notify, boolean autoUpdate, int volume, String name, boolean vibrate) {
        this.locked = false;
        this.voiceWakeup = voiceWakeup;
        this.offlineMode = offlineMode;
        this.notify = notify;
        this.autoUpdate = autoUpdate;
        this.volume = volume;
        this.name = name;
        this.vibrate = vibrate;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isVoiceWakeup() {
        return voiceWakeup;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getVolume() {
        return volume;
    }

    public String getName() {
        return name;
    }
}

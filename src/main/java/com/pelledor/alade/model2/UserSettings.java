/*
 * A value object carrying one settings change. The seven-argument constructor fills the general
 * switches, volume and name. The other two describe a choice from the navigation popup: a
 * broadcast mode or a route preference. Fields a constructor does not set keep Java defaults
 * (false, 0, null), and routeSetting tells the two popup forms apart. Fields are public and also
 * have getters, so callers can read or change them either way.
 */
package com.pelledor.alade.model2;

public class UserSettings {
    public boolean voiceWakeup;
    public boolean offlineMode;
    public boolean notify;
    public boolean autoUpdate;
    public boolean vibrate;
    public boolean locked;

    public int volume;
    public String name;

    // 导航设置弹窗：播报模式，或路线偏好
    public boolean routeSetting;
    public int broadcastMode;
    public String modeName;
    public boolean congestion;
    public boolean avoidHighSpeed;
    public boolean cost;
    public boolean highSpeed;
    public boolean multiple;

    public UserSettings(boolean voiceWakeup, boolean offlineMode, boolean notify, boolean autoUpdate, int volume, String name, boolean vibrate) {
        // locked starts false here, and no constructor sets it to true.
        this.locked = false;
        this.voiceWakeup = voiceWakeup;
        this.offlineMode = offlineMode;
        this.notify = notify;
        this.autoUpdate = autoUpdate;
        this.volume = volume;
        this.name = name;
        this.vibrate = vibrate;
    }

    /**
     * A broadcast-mode choice from the navigation settings popup.
     */
    public UserSettings(int broadcastMode, String modeName) {
        // routeSetting stays false, which marks this as a broadcast-mode choice. The route flags
        // also stay false.
        this.broadcastMode = broadcastMode;
        this.modeName = modeName;
    }

    /**
     * A route-preference choice from the navigation settings popup; the broadcast mode is kept.
     */
    public UserSettings(boolean congestion, boolean avoidHighSpeed, boolean cost, boolean highSpeed, boolean multiple, int broadcastMode) {
        // routeSetting is set to true only here. The broadcast mode is passed along so a route
        // change keeps it, while modeName stays null.
        this.routeSetting = true;
        this.congestion = congestion;
        this.avoidHighSpeed = avoidHighSpeed;
        this.cost = cost;
        this.highSpeed = highSpeed;
        this.multiple = multiple;
        this.broadcastMode = broadcastMode;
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

    public boolean isRouteSetting() {
        return routeSetting;
    }

    public int getBroadcastMode() {
        return broadcastMode;
    }

    public String getModeName() {
        return modeName;
    }

    public boolean isCongestion() {
        return congestion;
    }

    public boolean isAvoidHighSpeed() {
        return avoidHighSpeed;
    }

    public boolean isCost() {
        return cost;
    }

    public boolean isHighSpeed() {
        return highSpeed;
    }

    public boolean isMultiple() {
        return multiple;
    }
}

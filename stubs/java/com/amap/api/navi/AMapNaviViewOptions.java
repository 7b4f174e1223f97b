// Stand-in for AMap navigation (com.amap.api.navi): which controls the navigation view shows.
package com.amap.api.navi;

public class AMapNaviViewOptions {
    boolean layoutVisible;
    boolean settingMenuEnabled;

    public void setLayoutVisible(boolean visible) {
        layoutVisible = visible;
    }

    public void setSettingMenuEnabled(boolean enabled) {
        settingMenuEnabled = enabled;
    }
}

// Stand-in for AMap navigation (com.amap.api.navi.model): where guidance stands on the route.
package com.amap.api.navi.model;

public class NaviInfo {
    private final int remainingDistance;
    private final int remainingTime;

    public NaviInfo(int remainingDistance, int remainingTime) {
        this.remainingDistance = remainingDistance;
        this.remainingTime = remainingTime;
    }

    /** Metres left to the destination. */
    public int getRemainingDistance() {
        return remainingDistance;
    }

    /** Seconds left to the destination. */
    public int getRemainingTime() {
        return remainingTime;
    }
}

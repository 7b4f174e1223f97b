// Stand-in for AMap navigation's com.autonavi.tbt.TrafficFacilityInfo: a listener parameter the app's listener receives but never reads.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}

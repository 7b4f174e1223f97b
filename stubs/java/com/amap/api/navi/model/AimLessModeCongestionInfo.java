// Stand-in for AMap navigation (com.amap.api.navi.model): a listener parameter the app's listener receives but never reads.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}

// Stand-in for AMap navigation's engine (com.amap.api.navi; the served engine is native and its listener differs):
// routes straight from point to point through the given points and guides along them on the main looper, one
// step every STEP_MS: the start, each leg's heading and length, a halfway reminder in detailed broadcast mode,
// the waypoints and the arrival, each with its navigation info.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
    private static final long STEP_MS = 10000;
    /** Average driving speed in metres per second (36 km/h), for the time estimates. */
    private static final double SPEED = 10;
    private static final String[] HEADINGS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    /** Route failures: no start point, no end point. */
    private static final int ERROR_NO_START = 2;
    private static final int ERROR_NO_END = 6;

    private static AMapNavi instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private final LinkedList<Runnable> steps = new LinkedList<>();
    private List<NaviLatLng> route;
    private int routeId;
    private int broadcastMode = 2;
    private boolean paused;

    private final Runnable stepper = new Runnable() {
        @Override
        public void run() {
            Runnable step = steps.poll();
            if (step != null) {
                step.run();
                if (!steps.isEmpty() && !paused) {
                    handler.removeCallbacks(stepper);
                    handler.postDelayed(stepper, STEP_MS);
                }
            }
        }
    };

    private AMapNavi(Context context) {
        this.context = context;
    }

    /** The engine is ready once the caller's code has run on: init success goes to the listeners added by then. */
    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            final AMapNavi navi = instance = new AMapNavi(context.getApplicationContext());
            navi.handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AMapNaviListener listener : navi.listeners) {
                        listener.onInitNaviSuccess();
                    }
                }
            });
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** One bit a preference: avoid congestion, avoid highways, avoid tolls, prefer highways, several routes. */
    public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost, boolean prioritiseHighway, boolean multipleRoute) {
        // calculateDriveRoute ignores the strategy, so every choice gives the same straight route.
        // AMap's engine plans the route by it.
        return (avoidCongestion ? 1 : 0) | (avoidHighway ? 2 : 0) | (avoidCost ? 4 : 0)
                | (prioritiseHighway ? 8 : 0) | (multipleRoute ? 16 : 0);
    }

    /** From where the phone is, by its newest fix. */
    public boolean calculateDriveRoute(List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        List<NaviLatLng> from = new ArrayList<>();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix != null) {
            from.add(new NaviLatLng(fix.getLatitude(), fix.getLongitude()));
        }
        return calculateDriveRoute(from, to, wayPoints, strategy);
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            final int error = from == null || from.isEmpty() ? ERROR_NO_START : ERROR_NO_END;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AMapNaviListener listener : listeners) {
                        listener.onCalculateRouteFailure(error);
                    }
                }
            });
            return false;
        }
        stopNavi();
        route = new ArrayList<>();
        route.add(from.get(0));
        if (wayPoints != null) {
            route.addAll(wayPoints);
        }
        route.add(to.get(0));
        // One route id only, even when the strategy asks for several routes, which AMap can
        // return.
        final int[] ids = {++routeId};
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : listeners) {
                    listener.onCalculateRouteSuccess(ids);
                }
            }
        });
        return true;
    }

    /** Guides along the last calculated route; false when there is none. */
    public boolean startNavi(final int type) {
        if (route == null) {
            return false;
        }
        stopNavi();
        final List<NaviLatLng> points = route;
        final int legs = points.size() - 1;
        final double[] remaining = new double[legs + 1];
        for (int i = legs - 1; i >= 0; i--) {
            remaining[i] = remaining[i + 1] + distance(points.get(i), points.get(i + 1));
        }
        steps.add(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : listeners) {
                    listener.onStartNavi(type);
                }
                guide(remaining[0], "开始导航，全程" + distanceText(remaining[0]) + "，大约需要" + minutes(remaining[0]) + "分钟");
            }
        });
        for (int i = 0; i < legs; i++) {
            final int leg = i;
            final double length = remaining[i] - remaining[i + 1];
            steps.add(new Runnable() {
                @Override
                public void run() {
                    guide(remaining[leg], "向" + heading(points.get(leg), points.get(leg + 1)) + "方向行驶" + distanceText(length));
                }
            });
            if (broadcastMode == 2) {
                steps.add(new Runnable() {
                    @Override
                    public void run() {
                        double left = remaining[leg + 1] + length / 2;
                        guide(left, "距离目的地还有" + distanceText(left));
                    }
                });
            }
            if (leg + 1 < legs) {
                steps.add(new Runnable() {
                    @Override
                    public void run() {
                        guide(remaining[leg + 1], "到达途经点");
                        for (AMapNaviListener listener : listeners) {
                            listener.onArrivedWayPoint(leg);
                        }
                    }
                });
            }
        }
        steps.add(new Runnable() {
            @Override
            public void run() {
                guide(0, "到达目的地，本次导航结束");
                for (AMapNaviListener listener : listeners) {
                    listener.onArriveDestination();
                }
            }
        });
        handler.post(stepper);
        return true;
    }

    public void stopNavi() {
        steps.clear();
        paused = false;
        handler.removeCallbacks(stepper);
    }

    public void pauseNavi() {
        paused = true;
        handler.removeCallbacks(stepper);
    }

    public void resumeNavi() {
        if (paused) {
            paused = false;
            if (!steps.isEmpty()) {
                handler.postDelayed(stepper, STEP_MS);
            }
        }
    }

    /** 1 concise, 2 detailed. */
    public void setBroadcastMode(int mode) {
        broadcastMode = mode;
    }

    public void destroy() {
        stopNavi();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        route = null;
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void guide(double remaining, String text) {
        // Distance is straight-line and time comes from the fixed SPEED, not from the roads as in
        // AMap.
        NaviInfo info = new NaviInfo((int) Math.round(remaining), (int) Math.round(remaining / SPEED));
        for (AMapNaviListener listener : listeners) {
            listener.onNaviInfoUpdate(info);
            listener.onGetNavigationText(text);
        }
    }

    private static double distance(NaviLatLng a, NaviLatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    private static String heading(NaviLatLng a, NaviLatLng b) {
        float[] result = new float[2];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return HEADINGS[(int) Math.floor(((result[1] + 360 + 22.5) % 360) / 45)];
    }

    private static String distanceText(double metres) {
        if (metres < 1000) {
            return Math.round(metres / 10) * 10 + "米";
        }
        return String.format(Locale.CHINA, "%.1f公里", metres / 1000);
    }

    private static long minutes(double metres) {
        return Math.max(1, Math.round(metres / SPEED / 60));
    }
}

// Stand-in for AMap location (com.amap.api.location): AMap's positioning server can't be had, so the fix comes
// from Android's LocationManager (the phone's GPS and network providers) and the city, its codes and the address
// from the nearest entry of the table amap/cities.tsv. Results arrive on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private static List<String[]> cities;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationListener updates;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Reports the newest fix the enabled providers hold (or the failure), then, unless once, every new fix. */
    public void startLocation() {
        stopLocation();
        AMapLocation result;
        try {
            Location fix = null;
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
            result = fix == null ? new AMapLocation(13, "定位失败，GPS当前不可用") : locate(fix);
            if (!option.onceLocation) {
                updates = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        deliver(locate(location));
                    }
                };
                for (String provider : providers) {
                    // the passive provider repeats the others' fixes
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(provider, 2000, 0, updates, Looper.getMainLooper());
                    }
                }
            }
        } catch (SecurityException e) {
            result = new AMapLocation(12, "缺少定位权限");
        }
        final AMapLocation location = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(location);
            }
        });
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        if (updates != null) {
            locationManager.removeUpdates(updates);
            updates = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * The city is the nearest table row by straight distance, not AMap's reverse geocoding. A fix
     * near a border can therefore get the neighbouring city.
     */
    private static AMapLocation locate(Location fix) {
        String[] nearest = null;
        float best = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (String[] city : cities()) {
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                    Double.parseDouble(city[4]), Double.parseDouble(city[5]), distance);
            if (distance[0] < best) {
                best = distance[0];
                nearest = city;
            }
        }
        return new AMapLocation(fix, nearest[0], nearest[1], nearest[2], nearest[3]);
    }

    /** The table's rows: city, province, adcode, citycode, latitude, longitude. */
    private static synchronized List<String[]> cities() {
        if (cities == null) {
            cities = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    AMapLocationClient.class.getResourceAsStream("/amap/cities.tsv"), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("#") && !line.trim().isEmpty()) {
                        cities.add(line.split("\t"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return cities;
    }
}

/*
 * Turns AMap location fixes and POI searches into callback results for the rest of the app. locate
 * runs a single high-accuracy fix and hands it to a listener. searchNearby, findPoiLatLng and
 * searchRestaurants each start with locate, then run an asynchronous POI search centred on the fix
 * or on a resolved place. searchRestaurants with a place name chains findPoiLatLng and a second
 * search, so its result arrives only after two searches. Search outcomes reach callers as integer
 * codes through onError, while a failed fix also posts a toast event on the EventBus and uploads a
 * log line.
 */
package com.pelledor.alade.util;

import android.Manifest;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one-shot location fixes and POI searches. Results arrive later through listeners or
 * callbacks. A successful fix also overwrites AppConfig.locationCity with the city,
 * AppConfig.latitude with the latitude and AppConfig.longitude with the longitude.
 */
public class PoiLocator {

    /**
     * Receives searchNearby results. Success gives a non-empty list. onError gets -1 for an empty
     * keyword or a failed fix, and -2 for a failed or empty search.
     */
    public interface NearByCallback {
        void onNearbyFound(List<NearBy> restaurants);
        void onError(int code);
    }

    /**
     * Receives the first hit of findPoiLatLng as coordinates. onError gets either the AMap result
     * code of a failed search or one of the 123xxx codes for an empty one.
     */
    public interface LocationCallback {
        void onLocated(double latitude, double longitude);
        void onError(int code);
    }

    /**
     * Receives searchRestaurants results. onError gets -1 when the fix or place lookup fails, -2
     * when a search fails or a nearby search is empty, and -3 when the search around a named place
     * returns nothing.
     */
    public interface RestaurantCallback {
        void onRestaurantsFound(List<Restaurant> restaurants);
        void onError(int code);
    }

    /**
     * Runs a fix that only refreshes the AppConfig location fields and returns nothing to the
     * caller. The client is built only inside onSuccess, so without coarse permission no fix is
     * attempted; a toast asking for location permission is posted instead.
     */
    public static void locateWithCoarsePermission() {
        Permissions.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Permissions.PermissionCallback() {
            @Override
            public void onSuccess() {
                AMapLocationClient locationClient = new AMapLocationClient(AppConfig.appContext);
                AMapLocationClientOption option = new AMapLocationClientOption();
                // Battery-saving mode with a single fix suits the coarse permission, and
                // setOnceLocation(true) means the listener fires once, so tearing the client down
                // inside it is enough.
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                option.setOnceLocation(true);
                locationClient.setLocationOption(option);
                locationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                            AppConfig.locationCity = aMapLocation.getCity();
                            AppConfig.latitude = aMapLocation.getLatitude();
                            AppConfig.longitude = aMapLocation.getLongitude();
                        } else {
                            // A null result and a non-zero error code both post the toast. Only a
                            // non-null result has a code and info to upload, which is why the
                            // inner check is needed.
                            EventBus.getDefault().post(ToastEvent.obtain("定位失败，请打开网络"));
                            if (aMapLocation != null) {
                                AppLog.logAndUpload("AmapError location Error, ErrCode: %s\nerrInfo: %s", aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
                            }
                        }
                        // The client is stopped and destroyed after every outcome of its one fix.
                        locationClient.stopLocation();
                        locationClient.onDestroy();
                    }
                });
                locationClient.startLocation();
            }

            @Override
            public void onFailed(int code) {
                EventBus.getDefault().post(ToastEvent.obtain("蓝牙智能耳机需要定位权限以更好地为您提供天气查询等地理相关的服务"));
            }
        });
    }

    /**
     * Requests fine permission and then starts the fix at once. The listener receives the raw
     * AMapLocation, which may be null or carry an error code, so every caller must check it again
     * itself.
     */
    public static void locate(AMapLocationListener listener) {
        Permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        AMapLocationClient locationClient = new AMapLocationClient(AppConfig.appContext);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // High-accuracy mode with a one-time fix: the listener fires once, which is why the client
        // is stopped and destroyed inside it.
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    AppConfig.locationCity = aMapLocation.getCity();
                    AppConfig.latitude = aMapLocation.getLatitude();
                    AppConfig.longitude = aMapLocation.getLongitude();
                } else {
                    EventBus.getDefault().post(ToastEvent.obtain("定位失败，请打开网络"));
                    if (aMapLocation != null) {
                        AppLog.logAndUpload("AmapError location Error, ErrCode: %s\nerrInfo: %s", aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
                    }
                }
                locationClient.stopLocation();
                locationClient.onDestroy();
                // The caller's listener runs last. On success, AppConfig already holds the new
                // city and coordinates when it runs. It also runs on failure, so callers see every
                // outcome.
                listener.onLocationChanged(aMapLocation);
            }
        });
        locationClient.startLocation();
    }

    /**
     * Chains a fix and a keyword search within 5000 metres of it. An empty keyword is rejected
     * with -1 before any location work, so in that case onError runs on the caller's thread. The
     * city argument only goes into the query; the search centre always comes from the fresh fix.
     */
    public static void searchNearby(final String keyword, final String city, final NearByCallback callback) {
        if (StringUtil.isEmpty(keyword)) {
            callback.onError(-1);
            return;
        }
        Permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
                    // Asks for at most 10 results on a single page.
                    query.setPageSize(10);
                    PoiSearch poiSearch = new PoiSearch(AppConfig.appContext, query);
                    poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 5000));// 设置周边搜索的中心点以及半径
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int resultCode) {
                            if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                                ArrayList<PoiItem> pois = poiResult.getPois();
                                // A successful search with no POIs is reported as -2, the same
                                // code as a failed search.
                                if (pois.isEmpty()) {
                                    callback.onError(-2);
                                    return;
                                }
                                List<NearBy> nearBys = new ArrayList<>();
                                for (PoiItem p : pois) {
                                    // Each POI becomes a NearBy built from the first photo's URL,
                                    // or null when there is none, and the distance as a string;
                                    // for example, 350 becomes "350".
                                    nearBys.add(new NearBy(p.getTitle(), p.getPhotos().isEmpty() ? null : p.getPhotos().get(0).getUrl(), p.getSnippet(),
                                            p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude(),
                                            String.valueOf(p.getDistance()), p.getDirection(), p.getTel()));
                                }
                                if (!nearBys.isEmpty()) {
                                    callback.onNearbyFound(nearBys);
                                    return;
                                }
                            }
                            callback.onError(-2);
                        }
                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }
                    });
                    poiSearch.searchPOIAsyn();
                } else {
                    callback.onError(-1);
                }
            }
        });

    }

    /**
     * Resolves a place name to the coordinates of the top search hit in the given city. The fix
     * only decides whether the search gets a bound. With a good fix, the listed category words are
     * searched near the user. With a failed fix the search still runs, with no bound and without
     * the 123xxx handling.
     */
    public static void findPoiLatLng(final String placeName, final String city, final LocationCallback callback) {
        Permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    PoiSearch.Query query = new PoiSearch.Query(placeName, null, city);
                    // Page size 1 on page 0 asks for just the best match, which is all onLocated
                    // uses.
                    query.setPageSize(1);
                    query.setPageNum(0);
                    PoiSearch poiSearch = new PoiSearch(AppConfig.appContext, query);
                    // For these eight category words, which name a kind of place rather than one
                    // place, the search is limited to 10000 metres around the fix. Any other name
                    // is searched across the whole city.
                    if (placeName.equals("加油站") || placeName.equals("医院")
                            || placeName.equals("学校") || placeName.equals("网吧")
                            || placeName.equals("酒店") || placeName.equals("宾馆")
                            || placeName.equals("商场") || placeName.equals("停车场")) {
                        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 10000));
                    }
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int resultCode) {
                            // Error codes when the search succeeds but returns no items: 123456 if
                            // a suggested city equals AppConfig.locationCity (the city from the
                            // last fix). 123123 if none matches, with the first suggestion stored
                            // in AppConfig.suggestedCity. 123321 if there are no suggestions.
                            if (resultCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null) {
                                List<PoiItem> items = poiResult.getPois();
                                if (!items.isEmpty()) {
                                    callback.onLocated(items.get(0).getLatLonPoint().getLatitude(), items.get(0).getLatLonPoint().getLongitude());
                                    return;
                                }
                                List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();
                                if (suggestionCities != null && suggestionCities.size() >= 1) {
                                    for (SuggestionCity suggestionCity : suggestionCities) {
                                        // The comparison uses the city stored by locate during
                                        // this same call, so a match means the suggestion is the
                                        // city the user is in.
                                        if (suggestionCity.getCityName().equals(AppConfig.locationCity)) {
                                            callback.onError(123456);
                                            return;
                                        }
                                    }
                                    AppConfig.suggestedCity = suggestionCities.get(0).getCityName();
                                    callback.onError(123123);
                                    return;
                                }
                                callback.onError(123321);
                                return;
                            } else {
                                // The failure is spoken aloud and uploaded before the raw AMap
                                // code is passed on, so the user hears about it whatever the
                                // caller does.
                                MySpeechSynthesizer.getInstance().speak("对地点" + placeName +"定位失败", false);
                                AppLog.logAndUpload("Poi搜索失败(%s %s)，errorCode: %s", placeName, city, resultCode);
                                callback.onError(resultCode);
                            }
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }
                    });
                    poiSearch.searchPOIAsyn();
                } else {
                    // With no usable fix, the lookup still goes ahead as a plain city search. An
                    // empty successful result reaches onError carrying
                    // AMapException.CODE_AMAP_SUCCESS itself rather than a 123xxx code.
                    PoiSearch.Query query = new PoiSearch.Query(placeName, null, city);
                    query.setPageSize(1);
                    query.setPageNum(0);
                    PoiSearch poiSearch = new PoiSearch(AppConfig.appContext, query);
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int resultCode) {
                            if (resultCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null) {
                                ArrayList<PoiItem> poiItems = poiResult.getPois();
                                if (!poiItems.isEmpty()) {
                                    callback.onLocated(poiItems.get(0).getLatLonPoint().getLatitude(), poiItems.get(0).getLatLonPoint().getLongitude());
                                    return;
                                }
                            }
                            MySpeechSynthesizer.getInstance().speak("对地点" + placeName +"定位失败", false);
                            AppLog.logAndUpload("Poi搜索失败(%s %s)，errorCode: %s", placeName, city, resultCode);
                            callback.onError(resultCode);
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }
                    });
                    poiSearch.searchPOIAsyn();
                    // The toast and error log for the failed fix are sent just after the
                    // asynchronous search starts, so they normally come before its result.
                    EventBus.getDefault().post(ToastEvent.obtain("定位失败，请打开网络"));
                    if (aMapLocation != null) {
                        AppLog.logAndUpload("AmapError location Error, ErrCode: %s\nerrInfo: %s", aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
                    }
                }
            }
        });
    }

    /**
     * With no place, restaurants are searched around the user's own fix. With a place name,
     * findPoiLatLng resolves it first, and the search is centred on that point instead. Both paths
     * use the restaurant category filter, a 10000-metre radius and at most 10 results.
     */
    public static void searchRestaurants(final String keyword, final String place, final String city, final RestaurantCallback callback) {
        if (StringUtil.isEmpty(place)) {
            Permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            locate(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        // The city here comes from the fix's city code; this path does not use the
                        // city argument.
                        PoiSearch.Query query = new PoiSearch.Query(keyword, "餐饮服务", aMapLocation.getCityCode());
                        query.setPageSize(10);
                        PoiSearch poiSearch = new PoiSearch(AppConfig.appContext, query);
                        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 10000));// 设置周边搜索的中心点以及半径
                        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                            @Override
                            public void onPoiSearched(PoiResult poiResult, int resultCode) {
                                if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                                    ArrayList<PoiItem> pois = poiResult.getPois();
                                    if (pois.isEmpty()) {
                                        callback.onError(-2);
                                        return;
                                    }
                                    List<Restaurant> restaurants = new ArrayList<>();
                                    for (PoiItem p : pois) {
                                        restaurants.add(new Restaurant(p.getTitle(), p.getPhotos().isEmpty() ? null : p.getPhotos().get(0).getUrl(), p.getSnippet(),
                                                p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude(),
                                                String.valueOf(p.getDistance()), p.getDirection(), p.getTel()));
                                    }
                                    if (!restaurants.isEmpty()) {
                                        callback.onRestaurantsFound(restaurants);
                                        return;
                                    }
                                }
                                // A non-success result code ends up here and is reported as -2.
                                callback.onError(-2);
                            }

                            @Override
                            public void onPoiItemSearched(PoiItem poiItem, int i) {

                            }
                        });
                        poiSearch.searchPOIAsyn();
                    } else {
                        callback.onError(-1);
                    }
                }
            });
        } else {
            // The city argument serves twice: to resolve the place and to scope the restaurant
            // search around it.
            findPoiLatLng(place, city, new LocationCallback() {
                @Override
                public void onLocated(double latitude, double longitude) {
                    PoiSearch.Query query = new PoiSearch.Query(keyword, "餐饮服务", city);
                    query.setPageSize(10);
                    PoiSearch poiSearch = new PoiSearch(AppConfig.appContext, query);
                    poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 10000));// 设置周边搜索的中心点以及半径
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int resultCode) {
                            if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                                ArrayList<PoiItem> items = poiResult.getPois();
                                if (items.isEmpty()) {
                                    // An empty search around a resolved place gives -3, unlike the
                                    // -2 of the nearby path, so callers can tell the place was
                                    // found but nothing matched near it.
                                    callback.onError(-3);
                                    return;
                                }
                                List<Restaurant> restaurants = new ArrayList<>();
                                for (PoiItem item : items) {
                                    Restaurant restaurant = new Restaurant(item.getTitle(), item.getPhotos().isEmpty() ? null : item.getPhotos().get(0).getUrl(), item.getSnippet(),
                                            item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude(),
                                            String.valueOf(item.getDistance()), item.getDirection(), item.getTel());
                                    restaurants.add(restaurant);
                                }
                                if (!restaurants.isEmpty()) {
                                    callback.onRestaurantsFound(restaurants);
                                    return;
                                }
                            }
                            // A non-success result code from the second search is reported as -2.
                            callback.onError(-2);
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }
                    });
                    poiSearch.searchPOIAsyn();
                }

                @Override
                public void onError(int code) {
                    // Every resolve error, including the 123xxx codes, collapses to -1. Only
                    // AppConfig.suggestedCity keeps the suggested city.
                    callback.onError(-1);
                }
            });
        }
    }

}

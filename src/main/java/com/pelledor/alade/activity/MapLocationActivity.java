/*
 * Shows an AMap map in one of four modes, chosen from the launching intent: the restaurant list of
 * a stored message, its nearby-place list, the user's live position, or a keyword POI search
 * within a city. onCreate calls initData, which reads the extras and loads a list, then initViews,
 * which picks the mode from the first non-null list or from the keyword, adds markers and
 * schedules camera moves. The MapView then receives every lifecycle call. The map pulls fixes
 * through activate/deactivate, which own the AMapLocationClient, and onLocationChanged feeds each
 * fix back to the map. Tapping a marker's info window opens a dialog that starts
 * MapNavigationActivity.
 */
package com.pelledor.alade.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

public class MapLocationActivity extends BaseActivity implements AMapLocationListener, LocationSource {

    private MyTitleBar titleBar;
    private MapView mapView;
    private String position;
    private String city;
    private List<Restaurant> restaurantList;
    private List<NearBy> nearByList;
    /**
     * Index of the highlighted entry in whichever list was loaded; it defaults to 0 when the extra
     * is absent.
     */
    private int restaurantPosition;
    /**
     * Static, so it is not carried in the intent: initData reads whatever the latest startForMsg
     * call stored. A value of 1 loads the restaurant list and 2 loads the nearby list; any other
     * value leaves both lists null.
     */
    private static int listType;
    /**
     * True only in current-location mode. It decides whether a fix announces the address and
     * whether a location error closes the screen.
     */
    private boolean isCurrentLocation;
    /**
     * One-shot flag: it is cleared on the first successful fix, so the address is titled and
     * spoken only once per screen.
     */
    private boolean announceLocation = true;

    private AMapLocationClient locationClient;
    /**
     * Callback handed in by the map in activate; deactivate clears it.
     */
    private OnLocationChangedListener locationChangedListener;

    /**
     * msgId is later matched against a message's creation time by MessageStore.findByCreateTime,
     * and position selects the highlighted entry. The type is written to the static listType
     * before the activity starts.
     */
    public static void startForMsg(Context context, long msgId, int position, int type) {
        Intent intent = new Intent(context, MapLocationActivity.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("restaurant_position", position);
        listType = type;
        context.startActivity(intent);
    }

    /**
     * Passes the search keyword and city as extras; the NEW_TASK flag allows this to be called
     * from a non-Activity context.
     */
    public static void startForLocation(Context context, String position, String city) {
        Intent intent = new Intent(context, MapLocationActivity.class);
        intent.putExtra("city", city);
        intent.putExtra("position", position);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
        // The client is built only once. A repeated activate without a deactivate in between just
        // swaps the listener and keeps the running client.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            locationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            locationClient.setLocationOption(mLocationOption);
            locationClient.startLocation();//启动定位
        }
    }

    @Override
    public void deactivate() {
        // Called both by the map and by onDestroy; the null check makes a second call do nothing.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        position = intent.getStringExtra("position");
        city = intent.getStringExtra("city");
        // -1 means no message was passed, so both lists stay null and initViews falls through to
        // the keyword or current-location mode.
        long msgId = intent.getLongExtra("msg_id", -1);
        restaurantPosition = intent.getIntExtra("restaurant_position", 0);
        if (msgId != -1) {
            // A missing message also leaves both lists null, with the same fallback as having no
            // message id.
            Msg msg = MessageStore.findByCreateTime(msgId);
            if (msg != null) {
                if (listType == 1) {
                    restaurantList = msg.getRestaurantList();
                }
                if (listType == 2) {
                    nearByList = msg.getNearByList();
                }
            }
        }
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        mapView = findViewById(R.id.map_view);

        //标题栏导航按钮点击关闭页面
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final AMap aMap = mapView.getMap();

        aMap.setLocationSource(this);//设置定位资源
        aMap.setMyLocationEnabled(true);//显示定位层并可触发定位
        //设置UI控件
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setCompassEnabled(true);//设置指南针
        uiSettings.setMyLocationButtonEnabled(true);//设置显示定位按钮
        uiSettings.setScaleControlsEnabled(true);//设置比例尺

        // Branch order gives the restaurant list priority over the nearby list, and both over the
        // keyword. An empty list returns after the locate type is set, leaving a map with no
        // markers and the default title.
        if (restaurantList != null) {
            isCurrentLocation = false;
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            if (restaurantList.isEmpty()) {
                return;
            }
            // restaurantPosition must be a valid index into the list, or get throws.
            Restaurant r = restaurantList.get(restaurantPosition);
            titleBar.setTitle(r.getName());
            for (Restaurant restaurant : restaurantList) {
                // This is a reference comparison, so only the selected object is skipped; every
                // other entry gets a default marker. The selected one is added last, with the
                // custom icon.
                if (r != restaurant) {
                    aMap.addMarker(
                            new MarkerOptions().position(new LatLng(restaurant.getLatitude(),
                                    restaurant.getLongitude())).title(restaurant.getName())
                                    .snippet(restaurant.getAddress()));
                }
            }
            aMap.addMarker(
                    new MarkerOptions().position(new LatLng(r.getLatitude(),
                            r.getLongitude())).title(r.getName())
                            .snippet(r.getAddress()).icon(BitmapDescriptorFactory.fromBitmap(
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_location_marker)))
                            .autoOverturnInfoWindow(true));
            // Confirming the dialog passes the tapped marker's title and position, not the
            // selected entry's, so any marker can be navigated to.
            aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    new AlertDialog.Builder(MapLocationActivity.this).setIcon(R.drawable.ic_map_navigate)
                            .setTitle("导航到该地点?")
                            .setMessage(marker.getTitle()+"\n"+marker.getSnippet())
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MapNavigationActivity.startWithCoordinates(MapLocationActivity.this,
                                            marker.getTitle(),
                                            marker.getPosition().latitude,
                                            marker.getPosition().longitude);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", null).create().show();
                }
            });
            final Restaurant restaurant = r;
            // The Handler is bound to the UI thread's looper. 500 ms later the camera centres on
            // the selected entry at zoom level 17.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(restaurant
                            .getLatitude(), restaurant.getLongitude()), 17));
                }
            }, 500);
            return;
        }
        if (nearByList != null) {
            isCurrentLocation = false;
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            if (nearByList.isEmpty()) {
                return;
            }
            // Mirrors the restaurant branch step for step, using NearBy entries.
            NearBy r = nearByList.get(restaurantPosition);
            titleBar.setTitle(r.getName());
            for (NearBy place : nearByList) {
                if (r != place) {
                    aMap.addMarker(
                            new MarkerOptions().position(new LatLng(place.getLatitude(),
                                    place.getLongitude())).title(place.getName())
                                    .snippet(place.getAddress()));
                }
            }
            aMap.addMarker(
                    new MarkerOptions().position(new LatLng(r.getLatitude(),
                            r.getLongitude())).title(r.getName())
                            .snippet(r.getAddress()).icon(BitmapDescriptorFactory.fromBitmap(
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_location_marker)))
                            .autoOverturnInfoWindow(true));
            aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    new AlertDialog.Builder(MapLocationActivity.this).setIcon(R.drawable.ic_map_navigate)
                            .setTitle("导航到该地点?")
                            .setMessage(marker.getTitle()+"\n"+marker.getSnippet())
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MapNavigationActivity.startWithCoordinates(MapLocationActivity.this,
                                            marker.getTitle(),
                                            marker.getPosition().latitude,
                                            marker.getPosition().longitude);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", null).create().show();
                }
            });
            final NearBy place = r;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place
                            .getLatitude(), place.getLongitude()), 17));
                }
            }, 500);
            return;
        }
        // With no list and no keyword, the screen follows the device: MAP_ROTATE type and a
        // delayed zoom to 18.5 with the bearing reset to north. The title is later replaced by the
        // first fix's address.
        if (position == null) {
            isCurrentLocation = true;
            aMap.setMyLocationType(AMap.LOCATION_TYPE_MAP_ROTATE);
            titleBar.setTitle("当前位置");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    aMap.animateCamera(CameraUpdateFactory.zoomTo(18.5f));
                    aMap.animateCamera(CameraUpdateFactory.changeBearing(0));
                }
            }, 500);
            return;
        }
        // Keyword mode: the user's own location is only shown, and location errors are ignored.
        isCurrentLocation = false;
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        titleBar.setTitle(position);
        // Searches the keyword with no category, limited to the given city, and asks for the first
        // page of at most 10 results.
        PoiSearch.Query query = new PoiSearch.Query(position, null, city);
        query.setPageSize(10);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(this, query);
        //设置搜索中心点和搜索范围
        if (position.equals("加油站") || position.equals("医院")
                || position.equals("学校") || position.equals("网吧")
                || position.equals("酒店") || position.equals("宾馆")
                || position.equals("商场") || position.equals("停车场")) {
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(AppConfig.latitude,
                    AppConfig.longitude), 10000));
        }
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(final PoiResult result, int code) {
                // Success needs both the success code and a non-null result. An empty result list
                // also drops through to the failure path below.
                if (code == AMapException.CODE_AMAP_SUCCESS && result != null) {
                    final ArrayList<PoiItem> pois = result.getPois();
                    if (!pois.isEmpty()) {
                        //设置地图展示级别
                        aMap.animateCamera(CameraUpdateFactory.zoomTo(pois.get(0).getCityName()
                                .equals(AppConfig.locationCity) ? 14 : 12));
                        //设置所有搜索结果显示到地图上
                        for (PoiItem item : pois) {
                            // Each result becomes a default marker titled and described from the
                            // PoiItem, so every result can be tapped to navigate.
                            aMap.addMarker(
                                    new MarkerOptions().position(new LatLng(item.getLatLonPoint().getLatitude(),
                                            item.getLatLonPoint().getLongitude())).title(item.getTitle())
                                            .snippet(item.getSnippet()));
                        }
                        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(final Marker marker) {
                                new AlertDialog.Builder(MapLocationActivity.this).setIcon(R.drawable.ic_map_navigate)
                                        .setTitle("导航到该地点?")
                                        .setMessage(marker.getTitle()+"\n"+marker.getSnippet())
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MapNavigationActivity.startWithCoordinates(MapLocationActivity.this,
                                                        marker.getTitle(),
                                                        marker.getPosition().latitude,
                                                        marker.getPosition().longitude);
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("取消", null).create().show();
                            }
                        });
                        // The zoom is applied at once; the pan to the first result follows 500 ms
                        // later and keeps that zoom.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                aMap.animateCamera(CameraUpdateFactory.changeLatLng(
                                        new LatLng(pois.get(0).getLatLonPoint().getLatitude(),
                                                pois.get(0).getLatLonPoint().getLongitude())));
                            }
                        }, 500);
                        // Returning here skips the failure handling that follows.
                        return;
                    }
                }
                // Reached on any error code, a null result or no results: it speaks the failure,
                // logs the code and closes the screen.
                MySpeechSynthesizer.getInstance().speak("地点定位失败", false);
                AppLog.logAndUpload("Poi搜索失败，errorCode: %s", code);
                MapLocationActivity.this.finish();
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        // initViews reads the fields that initData sets, so this order is required.
        // mapView.onCreate runs after the map has been configured.
        initData();
        initViews();
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the location client before the MapView is destroyed.
        deactivate();
        mapView.onDestroy();
    }

    /**
     * 定位结果回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null fix counts as an unknown failure. It is reported and closes the screen only in
        // current-location mode; in other modes it is silently ignored.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // Error code 0 means success. The fix goes to the map's location layer before any
                // announcement.
                locationChangedListener.onLocationChanged(amapLocation);
                if (announceLocation && isCurrentLocation) {
                    announceLocation = false;
                    // The title and the spoken message use the same address, and the message is
                    // added to MessageStore with the given options.
                    titleBar.setTitle(amapLocation.getAddress());
                    MessageStore.addAndSpeakWithOptions(
                            new Msg(1, "您现在正在：" + amapLocation.getAddress()),
                            true, false
                    );
                }
            } else {
                // In list and keyword modes a failed fix is dropped so the markers stay visible.
                // In current-location mode the error is spoken, logged with its code and text, and
                // the screen closes.
                if (isCurrentLocation) {
                    MessageStore.addAndSpeakWithOptions(new Msg(1,
                            "定位失败：" + amapLocation.getErrorInfo()), true, false);
                    AppLog.logAndUpload("定位失败，%s：%s", amapLocation.getErrorCode(),
                            amapLocation.getErrorInfo());
                } else {
                    return;
                }
                // Reached only in current-location mode, because the else branch above returns
                // first.
                finish();
            }
        } else {
            if (isCurrentLocation) {
                MessageStore.addAndSpeakWithOptions(new Msg(1, "很抱歉，由于未知原因，定位失败了"), true, false);
                AppLog.logAndUpload("定位失败,原因未知！！！ ");
            } else {
                return;
            }
            finish();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView needs each activity lifecycle event forwarded to it; this and the following
        // overrides relay them one-to-one.
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state into the same bundle that onCreate later passes back
        // to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}

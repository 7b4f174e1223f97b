/*
 * Hosts a full-screen driving navigation view that turns either destination coordinates or start
 * and destination addresses into a route and then runs spoken turn-by-turn guidance. The two
 * static start helpers put the target into intent extras, initData reads them and registers the
 * activity as the navigation listener, and the SDK's init callback drives everything after.
 * onInitNaviSuccess loads or seeds the route preferences, then fills startPoints and endPoints
 * from a location fix, the stored position or chained POI lookups, and hands them to
 * calculateRoute. A successful route starts guidance, each guidance text goes through speak, and
 * EventBus events restart the route, cancel, or change broadcast and route settings.
 */
package com.pelledor.alade.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.NaviCancelEvent;
import com.pelledor.alade.model2.NaviRestartEvent;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.model2.UserSettings;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.PoiLocator;
import com.pelledor.alade.view.customView.SettingsPopup;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapNavigationActivity extends BaseActivity implements AMapNaviListener {

    /**
     * Its lifecycle is forwarded from onCreate, onResume, onPause, onDestroy and
     * onSaveInstanceState, so the map view needs no handling of its own.
     */
    private AMapNaviView naviView;
    /**
     * Set only when the intent carried coordinates; it is nulled once the first fix callback has
     * queued it, so a later onInitNaviSuccess call from a restart takes the address path instead.
     */
    private NaviLatLng destination;
    /**
     * currentCity is a snapshot of AppConfig.locationCity taken in initData and decides whether
     * the route starts from the current position.
     */
    private String from, fromCity, to, toCity, currentCity;
    /**
     * Value from strategyConvert, passed to every calculateDriveRoute call; it is replaced when
     * preferences load and when a route setting arrives.
     */
    private int strategy;
    private AMapNavi navi;
    /**
     * Set to true once a route has been calculated and guidance started.
     */
    private boolean routeReady;
    /**
     * Cleared when broadcast mode 0 is stored or chosen; onGetNavigationText then drops every
     * guidance text instead of speaking it.
     */
    private boolean broadcastEnabled = true;
    private ImageView settingsButton;
    private SettingsPopup settingsPopup;
    /**
     * Both lists only grow as lookups finish and are cleared only in onNaviRestartEvent;
     * calculateRoute passes them as they stand.
     */
    final ArrayList<NaviLatLng> startPoints = new ArrayList<>(1);
    final ArrayList<NaviLatLng> endPoints = new ArrayList<>(1);

    public static void startWithCoordinates(Context context, String to,
                                            double toLat, double toLon) {
        // No start address is passed, so the route starts from a location fix or, failing that,
        // from the SDK's own positioning.
        Intent intent = new Intent(context, MapNavigationActivity.class);
        intent.putExtra("to", to);
        intent.putExtra("toLatitude", toLat);
        intent.putExtra("toLongitude", toLon);

        // NEW_TASK lets both helpers be called with a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startWithAddresses(Context context, String from, String from_city,
                                          String to, String to_city) {
        // The two city extras scope the POI lookups for the start and destination names.
        Intent intent = new Intent(context, MapNavigationActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("from_city", from_city);
        intent.putExtra("to", to);
        intent.putExtra("to_city", to_city);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        fromCity = intent.getStringExtra("from_city");
        to = intent.getStringExtra("to");
        toCity = intent.getStringExtra("to_city");
        currentCity = AppConfig.locationCity;
        // -1 marks a missing latitude, so a destination is built only when the coordinate extra is
        // present; a stored latitude of exactly -1.0 counts as absent too.
        double toLat = intent.getDoubleExtra("toLatitude", -1);
        if (toLat != -1)
            destination = new NaviLatLng(intent.getDoubleExtra("toLatitude", 0), intent.getDoubleExtra("toLongitude", 0));
        // Registering here means onInitNaviSuccess or onInitNaviFailure is delivered to this
        // activity, and those callbacks start the route setup.
        navi = AMapNavi.getInstance(this);
        if (navi != null)
            navi.addAMapNaviListener(this);
        // Global flag, reset in onDestroy.
        AppConfig.isNavigating = true;
    }

    @Override
    protected void initViews() {
        naviView = findViewById(R.id.nav_view);
        // The options object is read, changed and written back, so settings the view already holds
        // are kept.
        AMapNaviViewOptions options = naviView.getViewOptions();
        options.setLayoutVisible(true);
        options.setSettingMenuEnabled(true);
        naviView.setViewOptions(options);
        naviView.setAMapNaviViewListener(new AMapNaviViewListener() {
            @Override
            public void onNaviSetting() {

            }

            // speak finishes the activity once this exact phrase has been spoken.
            @Override
            public void onNaviCancel() {
                Log.e("gga", "cancel");
                speak("退出导航");
            }

            @Override
            public boolean onNaviBackClick() {
                // Cuts off any guidance being spoken; returning false does not consume the back
                // click.
                if (MySpeechSynthesizer.getInstance().isSpeeching())
                    MySpeechSynthesizer.getInstance().stop();
                Log.e("gga", "click");
                return false;
            }

            @Override
            public void onNaviMapMode(int i) {

            }

            @Override
            public void onNaviTurnClick() {

            }

            @Override
            public void onNextRoadClick() {

            }

            @Override
            public void onScanViewButtonClick() {

            }

            @Override
            public void onLockMap(boolean b) {

            }

            @Override
            public void onNaviViewLoaded() {

            }
        });
        settingsButton = findViewById(R.id.navi_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click and anchored at the bottom centre of the
                // screen.
                settingsPopup = new SettingsPopup();
                settingsPopup.showAtLocation((View) findViewById(R.id.navi_settings), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    private void calculateRoute(List<NaviLatLng> startPoints, List<NaviLatLng> endPoints) {
        // Empty when the location fix failed or no stored position was non-zero.
        if (startPoints.isEmpty()) {
            // No start point known: let the navigation SDK use its own positioning
            if (navi != null) {
                // This overload takes no start list, so the SDK plans from its own position fix.
                navi.calculateDriveRoute(endPoints, null, strategy);
            }
            AppLog.logAndUpload("导航定位失败，使用导航自带的定位");

            return;
        }
        if (navi != null)
            navi.calculateDriveRoute(startPoints, endPoints, null, strategy);
    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onGetNavigationText(String s) {
        // Broadcast mode 0 mutes the spoken guidance
        if (!broadcastEnabled)
            s = null;
        // Stopping comes before speaking, so the newest instruction replaces one still playing;
        // this also happens when the text was muted to null.
        if (MySpeechSynthesizer.getInstance().isSpeeching())
            MySpeechSynthesizer.getInstance().stop();
        if (s != null)
            speak(s);
    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteFailure(int i) {
        // Announces and logs the failure, then closes the activity, because no route means nothing
        // to guide.
        MessageStore.addAndSpeakWithOptions(new Msg(1, "很抱歉，导航路径规划失败了"));
        AppLog.logAndUpload("Navi route calculation failed!!!");
        finish();
    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    /**
     * Keys are paired with the arguments by position, and onInitNaviSuccess reads them back in the
     * same order into strategyConvert (toll under "Avoidhightspeed", normal under "Cost", freeway
     * under "Hightspeed", cost under "Multiple"), so the two methods must be changed together.
     */
    public void saveStrategy(boolean congestion, boolean toll, boolean normal, boolean freeway, boolean cost, int broadcastMode) {
        SettingsStore.putBoolean("Congestion", congestion);
        SettingsStore.putBoolean("Avoidhightspeed", toll);
        SettingsStore.putBoolean("Cost", normal);
        SettingsStore.putBoolean("Hightspeed", freeway);
        SettingsStore.putBoolean("Multiple", cost);
        SettingsStore.putInt("Mode", broadcastMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_navigation);
        // initData must run before initViews and naviView.onCreate, and naviView.onCreate needs
        // the view that initViews looks up.
        initData();
        initViews();
        naviView.onCreate(savedInstanceState);
        // Registered last; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        naviView.onResume();
        // Guidance is paused and resumed along with the activity.
        if (navi != null)
            navi.resumeNavi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        naviView.onPause();
        if (navi != null)
            navi.pauseNavi();
    }

    /**
     * Clears the global mode flags set in initData and speak.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        navi.stopNavi();
        navi.destroy();
        naviView.onDestroy();
        // Car mode is cleared here as well as after every spoken phrase.
        AppConfig.isNavigating = false;
        AppConfig.isCarMode = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        naviView.onSaveInstanceState(outState);
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {
        // Reached after every calculateRoute call, including replans from a route setting, so each
        // successful plan starts guidance again.
        if (navi != null)
            navi.startNavi(1);
        routeReady = true;
    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onPlayRing(int i) {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void onInitNaviFailure() {
        // Same handling as a route failure: announce, log and close.
        MessageStore.addAndSpeakWithOptions(new Msg(1, "很抱歉，导航初始化失败了"));
        AppLog.logAndUpload("Navi init failed!!!");
        finish();
    }

    @Override
    public void onInitNaviSuccess() {
        try {
            if (navi != null) {
                // "isCreate" marks that preferences were saved once. The first run uses congestion
                // avoidance alone with broadcast mode 2 and saves both, and later runs read the
                // stored keys, whose defaults match those first-run values.
                if (SettingsStore.getBoolean("isCreate", false)) {
                    strategy = this.navi.strategyConvert(SettingsStore.getBoolean("Congestion", true), SettingsStore.getBoolean("Avoidhightspeed", false), SettingsStore.getBoolean("Cost", false), SettingsStore.getBoolean("Hightspeed", false), SettingsStore.getBoolean("Multiple", false));
                    // Mode 0 mutes guidance on the app side and leaves the SDK's broadcast mode
                    // unchanged; any other stored mode goes to the SDK.
                    if(SettingsStore.getInt("Mode", 2)==0)
                        broadcastEnabled =false;
                    else
                        navi.setBroadcastMode(SettingsStore.getInt("Mode", 2));
                } else {
                    strategy = this.navi.strategyConvert(true, false, false, false, false);
                    saveStrategy(true, false, false, false, false, 2);
                    SettingsStore.putBoolean("isCreate", true);
                }
            }
        } catch (Exception e) {
            // A failure here is only printed, so the route is still set up, with strategy left at
            // its earlier value.
            e.printStackTrace();
        }
        // Coordinate path: asks for one location fix, adds it as the start only if its error code
        // is 0, and always adds the destination, so calculateRoute falls back to SDK positioning
        // when the fix failed.
        if (destination != null) {
            PoiLocator.locate(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        startPoints.add(new NaviLatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));

                    }
                    endPoints.add(destination);
                    calculateRoute(startPoints, endPoints);
                    destination = null;
                }
            });
            return;
        }
        Log.e("navi222", this.fromCity + " from:" + this.from + "city:" + currentCity);
        String from, fromCity;
        PoiLocator.LocationCallback lookupCallback;
        // Starts from the current position when no start was given or when the start city is the
        // current city. For example, from="" with fromCity equal to currentCity takes this branch,
        // and only the destination is looked up.
        if ((TextUtils.isEmpty(this.from) && TextUtils.isEmpty(this.fromCity)) || (TextUtils.equals(currentCity, this.fromCity))) {
            // Start from the current position and only look up the destination
            if (AppConfig.latitude != 0 && AppConfig.longitude != 0){
                this.startPoints.add(new NaviLatLng(AppConfig.latitude, AppConfig.longitude));
            }
            // The local from and fromCity shadow the fields; in this branch they hold the
            // destination, so the single lookup at the end resolves the destination.
            from = to;
            fromCity = toCity;
            lookupCallback = new PoiLocator.LocationCallback() {
                @Override
                public void onLocated(double latitude, double longitude) {
                    endPoints.add(new NaviLatLng(latitude, longitude));
                    calculateRoute(startPoints, endPoints);

                }

                @Override
                public void onError(int i) {
                    AppLog.logAndUpload("因对终点\"%s\"定位失败，退出导航", to);
                    finish();
                }
            };
        } else {
            // Look up the start point first, then the destination
            if (this.from.equals("")){
                // With no start address and a different start city, the city name itself is used
                // as the start query.
                if(!TextUtils.equals(currentCity, this.fromCity))
                    this.from = this.fromCity;
            }
            from = this.from;
            fromCity = this.fromCity;
            lookupCallback = new PoiLocator.LocationCallback() {
                @Override
                public void onLocated(double latitude, double longitude) {
                    Log.e("navi333", "" + MapNavigationActivity.this.fromCity);
                    startPoints.add(new NaviLatLng(latitude, longitude));
                    // The destination is looked up only after the start has resolved, so the route
                    // is calculated once both lists hold a point.
                    PoiLocator.findPoiLatLng(to, toCity, new PoiLocator.LocationCallback() {
                        @Override
                        public void onLocated(double latitude, double longitude) {
                            endPoints.add(new NaviLatLng(latitude, longitude));
                            calculateRoute(startPoints, endPoints);

                        }

                        @Override
                        public void onError(int i) {
                            EventBus.getDefault().post(ToastEvent.obtain("因对终点\"" + to + "\"定位失败，退出导航"));
                            AppLog.logAndUpload("因对终点\"%s\"定位失败，退出导航", to);
                            finish();
                        }
                    });
                }

                @Override
                public void onError(int i) {
                    EventBus.getDefault().post(ToastEvent.obtain("因对起点\"" + MapNavigationActivity.this.from + "\"定位失败，退出导航"));
                    AppLog.logAndUpload("因对起点\"%s\"定位失败，退出导航", MapNavigationActivity.this.from);
                    finish();
                }
            };
        }
        // Single lookup call for both branches: the destination in the first branch, the start in
        // the second.
        PoiLocator.findPoiLatLng(from, fromCity, lookupCallback);
    }

    /**
     * Pauses music while listening unless it is already suspended. After every utterance car mode
     * is cleared, and after the exit phrase the activity is finished.
     */
    public void speak(final String text) {
        if (AppConfig.isListening && !MusicPlayer.suspended)
            MusicPlayer.pausePlayback();
        MySpeechSynthesizer.getInstance().speak(text, new MySpeechSynthesizer.OnSpeechFinish() {
            @Override
            public void onSpeechFinish() {
                if(text.equals("退出导航")){
                    MapNavigationActivity.this.finish();

                }
                AppConfig.isCarMode = false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNaviRestartEvent(NaviRestartEvent event) {
        // Replaces the addresses and clears both point lists, stops guidance, registers the
        // listener again, then reruns the full route setup.
        from = event.getFrom();
        fromCity = event.getFromCity();
        to = event.getTo();
        toCity = event.getToCity();
        startPoints.clear();
        endPoints.clear();

        navi.stopNavi();
        navi.removeAMapNaviListener(this);
        navi.addAMapNaviListener(this);
        onInitNaviSuccess();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNaviCancelEvent(NaviCancelEvent m) {
        MySpeechSynthesizer.getInstance().stop();
        speak("退出导航");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNaviSettingEvent(UserSettings settings) {
        // Broadcast change: acts only when the new mode differs from the stored one (-1 when none
        // is stored). Mode 0 mutes, any other mode unmutes and goes to the SDK, and the mode is
        // then saved and confirmed aloud.
        if (!settings.isRouteSetting()) {
            if (SettingsStore.getInt("Mode", -1) != settings.getBroadcastMode()) {
                if (settings.getBroadcastMode() == 0)
                    broadcastEnabled = false;
                else {
                    broadcastEnabled = true;
                    navi.setBroadcastMode(settings.getBroadcastMode());
                }
                SettingsStore.putInt("Mode", settings.getBroadcastMode());
                this.speak("设置成功,已切换到" + settings.getModeName() + "模式");
            }

        } else if (settings.isRouteSetting()) {
            this.speak("设置成功,路线已重新规划");
            // Replans with the points already gathered; if startPoints is empty, calculateRoute
            // again falls back to SDK positioning.
            strategy = this.navi.strategyConvert(settings.isCongestion(), settings.isAvoidHighSpeed(), settings.isCost(), settings.isHighSpeed(), settings.isMultiple());
            calculateRoute(startPoints, endPoints);
            // The broadcast mode from the event is stored along with the route flags.
            saveStrategy(settings.isCongestion(), settings.isAvoidHighSpeed(), settings.isCost(), settings.isHighSpeed(), settings.isMultiple(), settings.getBroadcastMode());
        }
    }

    @Override
    public Resources getResources() {
        return getBaseContext().getResources();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * super finishes the activity; the exit phrase is still spoken, and speak calls finish again
     * when it ends.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MySpeechSynthesizer.getInstance().stop();
        speak("退出导航");
    }
}

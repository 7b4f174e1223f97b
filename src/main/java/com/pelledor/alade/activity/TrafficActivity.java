/*
 * Shows a map centred on a point passed by the caller, with the live traffic layer and zoom
 * buttons on and the my-location button off. The intent's string-array extra "data" holds the
 * title, latitude and longitude, in that order. The activity forwards its own lifecycle calls to
 * the MapView.
 */
package com.pelledor.alade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.pelledor.alade.R;
import com.pelledor.alade.view.customView.MyTitleBar;

public class TrafficActivity extends BaseActivity{

    private MapView mapView;
    private MyTitleBar titleBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);

        titleBar = findViewById(R.id.title_bar);
        mapView = findViewById(R.id.map_view);
        // The MapView must receive onCreate with the saved state before getMap is used in
        // initViews.
        mapView.onCreate(savedInstanceState);

        initData();
        initViews();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        AMap aMap = mapView.getMap();

        Intent intent = getIntent();
        if(intent!=null){
            String[] data = intent.getStringArrayExtra("data");
            titleBar.setTitle(data[0]);
            titleBar.setOnNavIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            UiSettings settings = aMap.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setMyLocationButtonEnabled(false);
            aMap.setTrafficEnabled(true);
            // Both coordinates are parsed from strings: for data {"Centre", "31.2", "121.5"} the
            // camera targets 31.2, 121.5 at zoom 15 with no tilt or bearing.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.valueOf(data[1]), Double.valueOf(data[2])), 15, 0, 0));
            aMap.moveCamera(cameraUpdate);
        }


    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Map rendering follows the activity: it resumes here, pauses in onPause and is released
        // in onDestroy.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}

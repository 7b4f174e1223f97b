// Stand-in for AMap navigation's map view (com.amap.api.navi): a plain view with the exit and settings buttons its
// options ask for, reporting them to its listener; it draws no map.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A bare FrameLayout: onCreate adds only an exit and a settings button, as the options ask, and
 * fires onNaviViewLoaded at once; unlike AMap's view it draws no map, and its lifecycle methods do
 * nothing.
 */
public class AMapNaviView extends FrameLayout {
    private AMapNaviViewOptions options = new AMapNaviViewOptions();
    private AMapNaviViewListener listener;

    public AMapNaviView(Context context) {
        super(context);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMapNaviViewOptions getViewOptions() {
        return options;
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        this.options = options;
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(getContext());
        if (options.layoutVisible) {
            Button exit = new Button(getContext());
            exit.setText("退出导航");
            exit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNaviCancel();
                    }
                }
            });
            bar.addView(exit);
        }
        if (options.settingMenuEnabled) {
            Button settings = new Button(getContext());
            settings.setText("设置");
            settings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNaviSetting();
                    }
                }
            });
            bar.addView(settings);
        }
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        if (listener != null) {
            listener.onNaviViewLoaded();
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}

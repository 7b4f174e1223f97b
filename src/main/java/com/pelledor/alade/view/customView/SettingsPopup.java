/*
 * Builds a full-width focusable popup whose checkboxes and radio group start from stored values.
 * Each user action becomes one UserSettings event on the default EventBus, after which the popup
 * closes itself. Changing the broadcast mode posts the mode alone with its label. The route button
 * posts all five route flags together with the stored mode.
 */
package com.pelledor.alade.view.customView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.UserSettings;
import com.pelledor.alade.settings.SettingsStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Navigation settings: route preferences and broadcast mode, shown with the values SettingsStore
 * keeps. A choice is posted as UserSettings for MapNavigationActivity.onNaviSettingEvent.
 */
public class SettingsPopup extends PopupWindow {

    public SettingsPopup() {
        // The content is inflated with no parent. The window itself is sized to full width and
        // content height, and the last argument makes it focusable.
        super(LayoutInflater.from(AppConfig.appContext).inflate(R.layout.popup_navi_settings, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        final CheckBox congestion = view.findViewById(R.id.cb_congestion);
        final CheckBox avoidHighSpeed = view.findViewById(R.id.cb_avoid_high_speed);
        final CheckBox cost = view.findViewById(R.id.cb_cost);
        final CheckBox highSpeed = view.findViewById(R.id.cb_high_speed);
        final CheckBox multiple = view.findViewById(R.id.cb_multiple);
        // Same defaults as MapNavigationActivity uses when nothing is stored
        congestion.setChecked(SettingsStore.getBoolean("Congestion", true));
        avoidHighSpeed.setChecked(SettingsStore.getBoolean("Avoidhightspeed", false));
        cost.setChecked(SettingsStore.getBoolean("Cost", false));
        highSpeed.setChecked(SettingsStore.getBoolean("Hightspeed", false));
        multiple.setChecked(SettingsStore.getBoolean("Multiple", false));

        RadioGroup modeGroup = view.findViewById(R.id.rg_mode);
        // Each button's tag is its broadcast mode: 2 detailed, 1 concise, 0 silent
        modeGroup.check(modeGroup.findViewWithTag(String.valueOf(SettingsStore.getInt("Mode", 2))).getId());
        // The listener is set after the stored mode is checked, so showing the popup posts no
        // event; only a user's change does.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton mode = group.findViewById(checkedId);
                // The tag is parsed as an int, so every button's tag must be a numeric string.
                EventBus.getDefault().post(new UserSettings(Integer.parseInt((String) mode.getTag()), mode.getText().toString()));
                dismiss();
            }
        });
        view.findViewById(R.id.bt_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode comes from SettingsStore, not from the radio group, so the route event
                // carries the last stored mode.
                EventBus.getDefault().post(new UserSettings(congestion.isChecked(), avoidHighSpeed.isChecked(),
                        cost.isChecked(), highSpeed.isChecked(), multiple.isChecked(), SettingsStore.getInt("Mode", 2)));
                dismiss();
            }
        });
    }
}

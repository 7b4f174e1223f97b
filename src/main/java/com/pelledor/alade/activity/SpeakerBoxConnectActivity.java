/*
 * Walks the user through three connection steps: Bluetooth switched on, the box paired, and the
 * box activated. Each step is a row whose icon is selected once that step is done.
 * refreshBluetoothState recomputes all three icons from the adapter and from shared AppConfig and
 * BluetoothHeadsetUtil values whenever the window gains focus. EventBus TextHolder events also set
 * individual steps and can close the screen once activation finishes. Tapping a row opens the
 * system Bluetooth settings or the box list.
 */
package com.pelledor.alade.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;
import com.pelledor.alade.view.customView.MyTitleBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeakerBoxConnectActivity extends BaseActivity {

    private RelativeLayout step1Layout;
    private RelativeLayout step2Layout;
    private RelativeLayout step3Layout;
    /**
     * The selected state of these icons is the only progress display. They are assigned in
     * initViews, and both refresh paths read them.
     */
    private ImageView step1Icon;
    private ImageView step2Icon;
    private ImageView step3Icon;

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        step1Layout = findViewById(R.id.rl_step_1);
        step2Layout = findViewById(R.id.rl_step_2);
        step3Layout = findViewById(R.id.rl_step_3);
        step1Icon = findViewById(R.id.iv_step_1);
        step2Icon = findViewById(R.id.iv_step_2);
        step3Icon = findViewById(R.id.iv_step_3);
        step1Layout.setOnClickListener(this);
        step2Layout.setOnClickListener(this);
        step3Layout.setOnClickListener(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleEvent(TextHolder eventHolder) {
        // Unknown texts fall to default and change nothing.
        switch (eventHolder.getText()) {
            case "BOND_SUCCESS": // 蓝牙已配对。
                Log.e("chen", "BOND_SUCCESS");
                step2Icon.setSelected(true);
                break;
            case "BOND_DEFAULT":// 蓝牙解绑
                Log.e("chen", "BOND_DEFAULT");
                // Unpairing clears steps 2 and 3 together and leaves step 1 as it was.
                step2Icon.setSelected(false);
                step3Icon.setSelected(false);
                break;
            case "BLE_FINISH": // BLE设备激活成功。
                Log.e("chen", "BLE_FINISH");
                step3Icon.setSelected(true);
                // Activation completes the flow, so the screen closes right after marking step 3.
                finish();
                break;
            case "BLE_DEFAULT":
                Log.e("chen", "BLE_DEFAULT");
                step3Icon.setSelected(false);
                break;
            case "BLUETOOTH_STATE":
                Log.e("chen", "BLUETOOTH_STATE");
                refreshBluetoothState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_step_1:
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case R.id.rl_step_2:
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case R.id.rl_step_3:
                // Step 3 opens the box list only during an active wake session. Otherwise the
                // toast asks the user to pair first when no headset name is known, or to activate
                // when one is.
                if (AppConfig.isWakeSessionActive) {
                    intent = new Intent(this, BoxListActivity.class);
                } else {
                    ToastUtil.showToast(this, getString(TextUtils.isEmpty(BluetoothHeadsetUtil.headsetName)
                            ? R.string.please_pair_box : R.string.please_active));
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only from the three step cases; any other id has already returned.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_box_connect);
        // Registering here and unregistering in onDestroy bound the time during which events can
        // change the icons.
        EventBus.getDefault().register(this);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns, for example, when the user comes back from the Bluetooth settings that
        // steps 1 and 2 open, so the icons catch up with changes made there.
        if (hasFocus) refreshBluetoothState();
    }

    private void refreshBluetoothState() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter the icons keep their current state.
        if (bluetoothAdapter == null) return;
        if (!bluetoothAdapter.isEnabled()) {
            step1Icon.setSelected(false);
            step2Icon.setSelected(false);
            step3Icon.setSelected(false);
        } else {
            step1Icon.setSelected(true);
            // Step 2 counts as done only when the headset name contains the configured box name; a
            // null name counts as not paired.
            if (BluetoothHeadsetUtil.headsetName != null && BluetoothHeadsetUtil.headsetName.contains(AppConfig.appContext.getString(R.string.ble_bluetooh_name))) {
                step2Icon.setSelected(true);
                // Step 3 follows AppConfig.isBluetoothConnected and is checked only after step 2
                // passes.
                if (AppConfig.isBluetoothConnected) {
                    step3Icon.setSelected(true);
                } else {
                    step3Icon.setSelected(false);
                }
            } else {
                step2Icon.setSelected(false);
                step3Icon.setSelected(false);
            }
        }
    }

}

package com.pelledor.alade.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.BluetoothDeviceHolder;
import com.pelledor.alade.model2.BleConnectEvent;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;
import com.pelledor.alade.util.DisplayUtil;
import com.pelledor.alade.util.IntentUtils;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.view.adapter.ScanResultAdapter;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 显示当前扫描到的尚未连接的BOX列表
 */
public class BoxListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ScanResultAdapter adapter;
    private List<ScanResult> scanResults = new ArrayList<>();
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    //获取扫描结果的回调ScanCallback
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            loadingBar.setVisibility(View.GONE);
        }

        // Only devices whose non-empty name contains both ble_bluetooh_name and ble_name are
        // listed, and only while BluetoothHeadsetUtil.headsetName is non-empty.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The spinner is hidden on any result, even one that is filtered out below.
            loadingBar.setVisibility(View.GONE);
            if(result != null && result.getDevice() != null && !TextUtils.isEmpty(result.getDevice().getName())) {
                if (!devices.contains(result.getDevice()) &&
                        !TextUtils.isEmpty(BluetoothHeadsetUtil.headsetName) &&
                        (result.getDevice().getName().contains(getResources().getString(R.string.ble_bluetooh_name)) && result.getDevice().getName().contains(getResources().getString(R.string.ble_name)))) {
                    if (!devices.contains(result.getDevice())) {
                        // scanResults and devices grow together, and adapter positions index
                        // scanResults.
                        scanResults.add(result);
                        devices.add(result.getDevice());
                        if (adapter != null) {
                            adapter.notifyItemInserted(scanResults.size() - 1);
                        }
                        // A name containing the previously used headsetName starts the connection
                        // without a tap. The search dialog is replaced by the connect dialog, the
                        // device is posted for BluetoothDeviceHolder subscribers, and scanning
                        // stops.
                        if (BluetoothHeadsetUtil.headsetName != null && result.getDevice().getName().contains(BluetoothHeadsetUtil.headsetName)) {
                            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                            showProgressDialog(getString(R.string.progress_connect));
                            BluetoothDeviceHolder holder = new BluetoothDeviceHolder();
                            holder.setDevice(result.getDevice());
                            EventBus.getDefault().post(holder);
                            //找到连接过的则连接
                            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && bluetoothAdapter.isEnabled())
                                bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                        }
                    }
                }
            }
        }
    };

    private ProgressDialog progressDialog;
    private ProgressBar loadingBar;
    private MyTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boxlist);

        initViews();
        initData();
        EventBus.getDefault().register(this);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The dialog is shown only while the activity is alive, because showing a dialog on a
     * finishing or destroyed activity throws. progressDialog is replaced even when the dialog is
     * not shown.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        Activity activity = progressDialog.getOwnerActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing())
            return;
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.main_music_bg);
        progressDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        scanResults.clear();
        devices.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && bluetoothAdapter.isEnabled())
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        // Pairs with register in onCreate, so events are still delivered while the activity is
        // stopped.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Handles the connection outcome. It reacts only while the progress dialog is showing, so an
     * outcome after the user cancelled the dialog is ignored. Success posts "BLE_FINISH" and
     * closes the screen. Failure posts "BLE_DEFAULT" and keeps the list so another device can be
     * picked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleConnectEvent(BleConnectEvent holder) {
        if (holder.isEnabled()) {
            if (isDestroyed() || isFinishing()) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                ToastUtil.showToast(this, "BLE连接成功，您可以进行语音通话了");
                EventBus.getDefault().post(new TextHolder("BLE_FINISH"));
                finish();
            }
        } else {
            if (isDestroyed() || isFinishing()) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                ToastUtil.showToast(this, "BLE连接失败");
                EventBus.getDefault().post(new TextHolder("BLE_DEFAULT"));
            }
        }
    }

    /**
     * 显示dialog提示开启蓝牙
     */
    private void showBluetoothDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        TextView contentTV = view.findViewById(R.id.content);
        contentTV.setText("请打开蓝牙，并连接上设备后进行激活");
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        dialog.setOwnerActivity(this);
        Activity activity = dialog.getOwnerActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing())
            return;
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.drawable.white_background);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The dialog takes 30% of the display height, e.g. 1920 px gives 576 px.
        params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.3);
        dialogWindow.setAttributes(params);
    }

    @Override
    protected void initData() {
        // Any exception here is only logged, and the screen is left without a scan.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) AppConfig.appContext.getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // With Bluetooth off, the dialog can send the user to system Bluetooth settings. No
            // scan starts, and nothing in this class restarts initData on return.
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothDialog();
                return;
            }
            // BLE scans return no results on many Android versions while location is off. Request
            // code 10 restarts the scan in onActivityResult.
            if(!IntentUtils.isLocationEnabled()){
                ToastUtil.showToast(this, getString(R.string.scan_ble_tip));
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivityForResult(intent,10);
                return;
            }
            showProgressDialog(getString(R.string.progress_search));
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            loadingBar.setVisibility(View.VISIBLE);
        }catch(Exception e){
            Log.e("测试","======"+e);
        }
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.tb_title);
        titleBar.setOnNavIconClickListener(v -> BoxListActivity.this.onBackClick(v)
        );
        loadingBar = findViewById(R.id.loading);

        recyclerView = findViewById(R.id.rv_box_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpaceItemDecoration(OrientationHelper.VERTICAL, 0, DisplayUtil.dpToPx(20.0f), false));
        recyclerView.setItemAnimator(null);
        adapter = new ScanResultAdapter(this, scanResults);
        adapter.setSelectable(true);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ScanResultAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                showProgressDialog(getString(R.string.progress_connect));
                BluetoothDeviceHolder holder = new BluetoothDeviceHolder();
                holder.setDevice(scanResults.get(pos).getDevice());
                EventBus.getDefault().post(holder);
                if (null != bluetoothAdapter)
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan restarts on return from location settings whatever resultCode is.
        if(requestCode == 10){
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onClick(View view) {

    }
}

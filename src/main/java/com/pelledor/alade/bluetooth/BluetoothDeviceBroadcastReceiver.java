package com.pelledor.alade.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.BluetoothStateEvent;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;
import com.pelledor.alade.util.AppLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks one headset through BluetoothHeadsetUtil.headsetName/headsetAddress. ACL, adapter-state
 * and A2DP broadcasts set, replace or clear it, then post EventBus messages so subscribers see the
 * new state.
 */
public class BluetoothDeviceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("测试","action:"+action);
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // no action on ACL connect
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A disconnect from a device whose name differs from the tracked one is ignored, so
            // the tracked headset stays. If either name is null, state is cleared anyway.
            if(device!=null&& BluetoothHeadsetUtil.headsetName!=null){
                if(device.getName()!=null&&!device.getName().equals( BluetoothHeadsetUtil.headsetName)){
                    Log.e("测试","11"+device.getName());

                    return;
                }

            }
            // Flags and the tracked identity are reset before posting, so subscribers read the
            // cleared state.
            AppConfig.hasBluetoothHeadset = false;
            AppConfig.isWakeSessionActive = false;
            AppConfig.isBluetoothConnected = false;
            BluetoothHeadsetUtil.headsetName = null;
            BluetoothHeadsetUtil.headsetAddress = null;
            EventBus.getDefault().post(BluetoothStateEvent.obtain(false));
            EventBus.getDefault().post(new TextHolder("BOND_DEFAULT"));

        }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Log.e("chen", "ACTION_STATE_CHANGED");
            // A missing EXTRA_STATE gives 0, which matches no listed case and falls to default.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (state) {
                // Unlike a disconnect, adapter off leaves hasBluetoothHeadset unchanged.
                case BluetoothAdapter.STATE_OFF:
                    Log.e("chen", "STATE_OFF");
                    BluetoothHeadsetUtil.headsetName = null;
                    BluetoothHeadsetUtil.headsetAddress = null;
                    AppConfig.isWakeSessionActive = false;
                    AppConfig.isBluetoothConnected = false;
                    EventBus.getDefault().post(BluetoothStateEvent.obtain(false));
                    EventBus.getDefault().post(new TextHolder("BLUETOOTH_STATE"));
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.e("chen", "STATE_ON");
                    EventBus.getDefault().post(new TextHolder("BLUETOOTH_STATE"));
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                default:
                    break;
            }
        }else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
            // A missing EXTRA_STATE gives 0, which equals STATE_DISCONNECTED, so it is handled as
            // a disconnect.
            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
            Log.e("测试","CONNECTION_STATE_CHANGED："+state);
            switch (state) {
               case BluetoothA2dp.STATE_CONNECTED:
                   EventBus.getDefault().post(new TextHolder("BOND_SUCCESS"));
                   BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                   int type=dev.getType();
                   String name=dev.getName();
                   // A classic-type device with a new name replaces the tracked one and requests
                   // the dialog. Returning skips the toggle-on post.
                   if(dev!=null&& BluetoothHeadsetUtil.headsetName!=null) {//已连接，但是不是之前连接的蓝牙
                       if (!BluetoothHeadsetUtil.headsetName.equals(dev.getName())&&dev.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                           BluetoothHeadsetUtil.headsetAddress = dev.getAddress();
                           BluetoothHeadsetUtil.headsetName = dev.getName();
                           AppConfig.hasBluetoothHeadset = false;
                           AppConfig.isWakeSessionActive = false;
                           EventBus.getDefault().post(new TextHolder("BluetoothDialog"));
                            return;
                       }
                   }
                   // First connection with nothing tracked: record it and request the dialog
                   // instead of toggling on.
                   if(dev!=null&&(BluetoothHeadsetUtil.headsetName==null || BluetoothHeadsetUtil.headsetAddress==null)) {//已连接，但是之前没有赋值
                            BluetoothHeadsetUtil.headsetAddress = dev.getAddress();
                            BluetoothHeadsetUtil.headsetName = dev.getName();
                            AppConfig.hasBluetoothHeadset = false;
                            AppConfig.isWakeSessionActive = false;
                            EventBus.getDefault().post(new TextHolder("BluetoothDialog"));
                            return;

                   }
                    // Reached only when the connected device is not taken over above, such as the
                    // tracked one reconnecting.
                    EventBus.getDefault().post(BluetoothStateEvent.obtain(true));
                    AppLog.logWarning("Bluetooth headset connected!");

                    break;
                case BluetoothA2dp.STATE_DISCONNECTED:
                    BluetoothDevice dev2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(dev2!=null&& BluetoothHeadsetUtil.headsetName!=null){
                        if(dev2.getName()!=null&&!dev2.getName().equals( BluetoothHeadsetUtil.headsetName)){
                            Log.e("测试","22"+dev2.getName());

                            return;
                        }

                    }
                    AppConfig.hasBluetoothHeadset = false;
                    AppConfig.isWakeSessionActive = false;
                    AppConfig.isBluetoothConnected = false;
                    BluetoothHeadsetUtil.headsetName = null;
                    BluetoothHeadsetUtil.headsetAddress = null;
                    EventBus.getDefault().post(BluetoothStateEvent.obtain(false));
                    EventBus.getDefault().post(new TextHolder("BOND_DEFAULT"));

                    AppLog.logWarning("Bluetooth headset disconnected!");
                    //应该可能在断开的时候自动连接另一个
                    if(BluetoothHeadsetUtil.mBluetoothHeadset==null){
                        return;
                    }
                    // After clearing, if the headset profile still reports devices, the last one
                    // in the list becomes the tracked device and the dialog is requested.
                    List<BluetoothDevice> blist=BluetoothHeadsetUtil.mBluetoothHeadset.getConnectedDevices();
                    if(blist==null||blist.size()<1){
                        return;
                    }else{
                        BluetoothDevice device = blist.get(blist.size()-1);
                        BluetoothHeadsetUtil.headsetName = device.getName();
                        BluetoothHeadsetUtil.headsetAddress = device.getAddress();
                        AppConfig.isWakeSessionActive = false;
                        AppConfig.hasBluetoothHeadset = false;
                        EventBus.getDefault().post(new TextHolder("BluetoothDialog"));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

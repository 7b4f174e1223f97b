package com.pelledor.alade.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.TextHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * On connectivity change, requests the dialog only when a network is available and neither
 * hasBluetoothHeadset nor isWakeSessionActive is set.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = wifiInfo != null ? wifiInfo.getState() : null;

        if (manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable()) {
            if(!AppConfig.hasBluetoothHeadset){
                if(!AppConfig.isWakeSessionActive){
                    AppConfig.hasBluetoothHeadset = false;
                    EventBus.getDefault().post(new TextHolder("BluetoothDialog"));
                }
            }
        }

    }


}

/*
 * Wraps one Bluetooth device reference, which is null until setDevice is called. The connected
 * flag starts false and has no accessor.
 */
package com.pelledor.alade.model2;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceHolder {
    private BluetoothDevice device;
    private boolean connected;

    public BluetoothDeviceHolder() {
        connected = false;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

}

/*
 * Expects IntentUtils.writeValue to return false for a bare Robolectric GATT, made for a made-up
 * device address, that offers no services to write to.
 */
package com.pelledor.alade.util;

import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.pelledor.alade.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void aDeviceWithoutTheBoxServiceTakesNoWrite() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        assertFalse(IntentUtils.writeValue(gatt, AppConfig.sppCommandAck));
    }
}

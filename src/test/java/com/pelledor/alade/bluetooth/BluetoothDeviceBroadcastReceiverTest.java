/*
 * Checks how the app handles Bluetooth and network broadcasts once the main screen is up, using
 * MainActivityBoxTest's helpers to start the screen, build devices and send broadcasts. A tracked
 * box loses its wake session when the box disconnects, when the adapter turns off, or when a
 * nameless classic headset connects and takes its place; a disconnect from another device leaves
 * the box alone. A connectivity broadcast while a box is recorded but not flagged as a headset
 * sends one more device verification to the stub server and brings the session back. The state
 * sits in static fields of BluetoothHeadsetUtil and AppConfig, which the tests read and write
 * directly.
 */
package com.pelledor.alade.bluetooth;

import static com.pelledor.alade.activity.MainActivityBoxTest.broadcast;
import static com.pelledor.alade.activity.MainActivityBoxTest.device;
import static com.pelledor.alade.activity.MainActivityBoxTest.headsetConnected;
import static com.pelledor.alade.activity.MainActivityBoxTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.MainActivityBoxTest;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceBroadcastReceiverTest {
    /**
     * Set inside each test from MainActivityBoxTest.start(), so close() destroys whichever
     * activity that test started.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.destroy();
    }

    @Test
    public void headsetDisconnectAndBluetoothOffDropTheBox() throws Exception {
        // The controller is assigned in the same expression, so close() has it even if a later
        // assertion fails.
        MainActivity main = (controller = MainActivityBoxTest.start()).get();
        BluetoothDevice box = device("ALADE-Box-01", "8C:1F:64:A0:00:01");
        headsetConnected(box);
        // The session turns on some time after the connect, hence the wait.
        assertTrue(AppHost.waitFor(() -> AppConfig.isWakeSessionActive));
        TextView status = main.findViewById(R.id.connection_status);
        // A disconnect from a device other than the box leaves both the tracked name and the
        // session as they were.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("JBL Flip", "00:11:22:33:44:55")));
        assertEquals("ALADE-Box-01", BluetoothHeadsetUtil.headsetName);
        assertTrue(AppConfig.isWakeSessionActive);
        // The box's own disconnect clears its name, ends the session and resets the status text.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        assertNull(BluetoothHeadsetUtil.headsetName);
        assertFalse(AppConfig.isWakeSessionActive);
        assertEquals(main.getString(R.string.no_connect), status.getText().toString());

        headsetConnected(box);
        assertTrue(AppHost.waitFor(() -> AppConfig.isWakeSessionActive));
        // An adapter-off broadcast carries no device, and it still clears the tracked address and
        // ends the session.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertNull(BluetoothHeadsetUtil.headsetAddress);
        assertFalse(AppConfig.isWakeSessionActive);
        assertEquals(main.getString(R.string.no_connect), status.getText().toString());

        // another headset with no name comes up while the box is tracked: it takes the box's place
        headsetConnected(box);
        assertTrue(AppHost.waitFor(() -> AppConfig.isWakeSessionActive));
        BluetoothDevice nameless = device(null, "00:11:22:33:44:66");
        shadowOf(nameless).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        headsetConnected(nameless);
        // The nameless device's address replaces the box's, and the session ends.
        assertEquals("00:11:22:33:44:66", BluetoothHeadsetUtil.headsetAddress);
        assertFalse(AppConfig.isWakeSessionActive);
    }

    @Test
    public void networkBackWithAnUnverifiedBoxVerifiesItAgain() throws Exception {
        (controller = MainActivityBoxTest.start()).get();
        // The box is written straight into the static fields with hasBluetoothHeadset false, so it
        // is recorded but not verified.
        BluetoothHeadsetUtil.headsetName = "ALADE-Box-01";
        BluetoothHeadsetUtil.headsetAddress = "8C:1F:64:A0:00:01";
        AppConfig.hasBluetoothHeadset = false;
        // Counting the verify calls made so far keeps the check below exact, even if startup
        // already verified once.
        int verified = StubServer.received("device/verify").size();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> StubServer.received("device/verify").size() == verified + 1));
        // last() reads the newest verify body, which must carry the address set above.
        assertTrue(last("device/verify").contains("8C:1F:64:A0:00:01"));
        assertTrue(AppHost.waitFor(() -> AppConfig.isWakeSessionActive));
    }
}

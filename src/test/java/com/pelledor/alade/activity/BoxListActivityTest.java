/*
 * Drives the speaker box flow over simulated BLE. Each test starts the main screen, marks a
 * headset as verified with an active wake session, and feeds advertised devices to the LE scanner
 * shadow. It then opens the box list from the menu button. The tests check which boxes are listed,
 * that a tap or a matching box name opens a GATT connection, and that the scan stops with the
 * screen. The last test checks that a box's start command, Opus audio and stop command end in a
 * bot reply. The controller is destroyed after each test.
 */
package com.pelledor.alade.activity;

import static com.pelledor.alade.activity.MainActivityBoxTest.adapter;
import static com.pelledor.alade.activity.MainActivityBoxTest.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BoxListActivityTest {
    /**
     * Set by startVerified and destroyed after each test.
     */
    private ActivityController<MainActivity> controller;

    /** The main screen once the headset "ALADE-Box-01" is verified; the devices advertise over BLE. */
    private MainActivity startVerified(BluetoothDevice... advertising) throws Exception {
        MainActivity main = (controller = MainActivityBoxTest.start()).get();
        // Static state standing for the verified headset; the third test's box advertises this
        // name with a suffix.
        BluetoothHeadsetUtil.headsetName = "ALADE-Box-01";
        BluetoothHeadsetUtil.headsetAddress = "8C:1F:64:A0:00:01";
        AppConfig.isWakeSessionActive = true;
        for (BluetoothDevice device : advertising) {
            // Each advertised device becomes one scan result with RSSI -60; the same device may be
            // added more than once.
            shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        }
        return main;
    }

    private static ActivityController<BoxListActivity> openBoxList(MainActivity main) {
        main.findViewById(R.id.menu_button).performClick();
        // Drains every started intent, skipping any other screen the menu opened, until the box
        // list's intent is found. If none is found, the test fails.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BoxListActivity.class.getName())) {
                return Robolectric.buildActivity(BoxListActivity.class, started).setup();
            }
        }
        throw new AssertionError("no box list");
    }

    @After
    public void close() {
        controller.destroy();
    }

    @Test
    public void boxListShowsTheBoxesAndTappingOneLinksIt() throws Exception {
        BluetoothDevice box = device("ALADE-BLE-02", "8C:1F:64:A0:00:12");
        // The box is advertised twice, next to one non-box name and one other box name. The list
        // shows a single row, so the duplicate collapses and the other two are left out.
        MainActivity main = startVerified(box, box, device("JBL-BLE", "00:11:22:33:44:55"), device("ALADE-Box-09", "8C:1F:64:A0:00:09"));
        BoxListActivity boxList = openBoxList(main).get();
        RecyclerView list = boxList.findViewById(R.id.rv_box_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
        assertEquals("ALADE-BLE-02", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.ll_item).performClick();
        // The tap opened a GATT connection to the box; reporting it connected lets the main
        // screen's status change.
        BluetoothGatt gatt = shadowOf(box).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(box.getAddress());
        TextView status = main.findViewById(R.id.connection_status);
        assertTrue(AppHost.waitFor(() -> status.getText().toString().equals(main.getString(R.string.connected))));
        assertTrue(boxList.isFinishing());
    }

    @Test
    public void boxListEmptiesWhenLeftAndStopsScanningWhenClosed() throws Exception {
        MainActivity main = startVerified(device("ALADE-BLE-02", "8C:1F:64:A0:00:12"));
        ActivityController<BoxListActivity> screen = openBoxList(main);
        RecyclerView list = screen.get().findViewById(R.id.rv_box_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
        // Leaving the screen and coming back must clear the rows it showed.
        screen.pause().stop().restart().resume(); // to the settings and back
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 0));
        // Counted while the scan still runs, so destroying the screen must drop exactly one
        // callback.
        int scans = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size();
        screen.pause().stop().destroy(); // back, the scan still running
        assertEquals(scans - 1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void boxStartCommandAudioAndStopCommandAskTheBot() throws Exception {
        BluetoothDevice box = device("ALADE-Box-01 BLE", "8C:1F:64:A0:00:11");
        MainActivity main = startVerified(box);
        // The controller is not kept; the GATT connection comes from opening the screen alone.
        openBoxList(main); // the box heard before links without a tap
        BluetoothGatt gatt = shadowOf(box).getBluetoothGatts().get(0);
        // A primary service under the app's UUIDs with one characteristic that notifies and
        // accepts writes, so service discovery finds what the app subscribes to.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(AppConfig.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic voice = new BluetoothGattCharacteristic(UUID.fromString(AppConfig.bleCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(voice);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(voice);
        shadowOf(gatt).notifyConnection(box.getAddress());
        // The app records the characteristic once it has enabled notifications on it.
        assertTrue(AppHost.waitFor(() -> AppConfig.subscribedUuids.contains(voice.getUuid())));

        // The recogniser reports this utterance once the audio has been streamed.
        EventManagerFactory.setUtterance("北京天气怎么样");
        notify(gatt, voice, AppConfig.sppCommandStart);
        // The start command is answered at once, with the acknowledge bytes written back.
        assertArrayEquals(AppConfig.sppCommandAck, shadowOf(gatt).getLatestWrittenBytes());
        // 16 kHz mono at a constant 16 kbps: a 20 ms frame of 320 samples is 16000 × 0.02 / 8 = 40
        // bytes.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        short[] tone = new short[320];
        for (int i = 0; i < tone.length; i++) {
            // A 500 Hz tone: one period is 32 samples at 16 kHz, with amplitude 8000 of a possible
            // 32767.
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 32));
        }
        // Five packets of three frames each carry 300 ms of audio; the header bytes stay zero.
        for (int packet = 0; packet < 5; packet++) {
            byte[] value = new byte[123]; // a 3-byte header, then three 20 ms Opus frames of 40 bytes
            for (int frame = 0; frame < 3; frame++) {
                assertEquals(40, encoder.encode(tone, 0, 320, value, 3 + frame * 40, 40));
            }
            notify(gatt, voice, value);
        }
        notify(gatt, voice, AppConfig.sppCommandStop);
        List<Msg> messages = MessageStore.getMessages();
        // The reply is a weather message, and the message just before it is the user's recognised
        // question.
        assertTrue(AppHost.waitFor(() -> messages.get(messages.size() - 1).getType() == Msg.Type.WEATHER));
        assertEquals("北京天气怎么样", messages.get(messages.size() - 2).getTextRead());
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Acts as a notification from the box by calling the app's registered callback directly
        // with the new value.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}

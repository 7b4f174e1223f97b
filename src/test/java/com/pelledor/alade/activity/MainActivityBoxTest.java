/*
 * Robolectric tests drive the main screen through a Bluetooth headset connecting and the
 * activation flow that follows. Static helpers prepare the app host and switch the shadow adapter
 * on. They also build shadow devices by name and address, send broadcasts and let AppHost.waitFor
 * run the pending work, and read the last body the stub server got on a path. Each test builds its
 * screen through start(), and the @After method destroys whatever controller the field holds at
 * the end. Results are checked through toasts, AppConfig flags, the stub server's request log and
 * the shadow LE scanner.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBoxTest {
    /**
     * Each test sets this through start(), and close() destroys it. A test that destroys its own
     * controller must therefore assign a fresh one before it ends.
     */
    private ActivityController<MainActivity> controller;

    /** The main screen with Bluetooth on. */
    public static ActivityController<MainActivity> start() throws Exception {
        // prepare() runs first, and adapter() then reads the Bluetooth system service through
        // AppConfig.appContext.
        AppHost.prepare();
        // Bluetooth is enabled in the shadow adapter before the activity's setup, so the screen
        // starts with it on.
        shadowOf(adapter()).setEnabled(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) AppConfig.appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothDevice device(String name, String address) {
        // getRemoteDevice needs a well-formed MAC address. The shadow's name is set so that the
        // app reads back the given name.
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public static void broadcast(Intent intent) throws InterruptedException {
        AppConfig.appContext.sendBroadcast(intent);
        // The condition already holds, so this call is made only for the work AppHost runs before
        // returning. That lets receivers handle the broadcast before the caller goes on.
        AppHost.waitFor(() -> true);
    }

    /** The phone's audio link to the headset comes up. */
    public static void headsetConnected(BluetoothDevice device) throws InterruptedException {
        // The intent carries the two extras a connection-state receiver reads: the A2DP connected
        // state and the device.
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** What the stub server got last on the path. */
    public static String last(String path) {
        List<String> received = StubServer.received(path);
        // With no request yet this returns an empty string, so a contains() check on it fails
        // instead of throwing.
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }

    static boolean toasted(String text) throws InterruptedException {
        // Polls until the latest toast text equals the expected one, and returns false if waitFor
        // gives up first.
        return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void close() {
        controller.destroy();
    }

    @Test
    public void headsetConnectVerifiesTheBoxAndStartsTheBleSearch() throws Exception {
        (controller = start()).get();
        // This box passes verification: the test goes on to expect the success toast, an active
        // wake session, a verify body carrying its name and one LE scan.
        headsetConnected(device("ALADE-Box-01", "8C:1F:64:A0:00:01"));
        assertTrue(toasted("设备验证成功"));
        assertTrue(AppConfig.isWakeSessionActive);
        assertTrue(last("device/verify").contains("\"name\":\"ALADE-Box-01\""));
        // Exactly one BLE scan runs once the box is verified.
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
        controller.pause().stop().destroy(); // the search ends with the screen
        assertEquals(0, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
        // A fresh controller replaces the destroyed one so that close() has a live controller to
        // destroy.
        controller = start();
    }

    @Test
    public void unknownBoxIsRefusedThenActivatedByItsScannedCode() throws Exception {
        MainActivity main = (controller = start()).get();
        headsetConnected(device("ALADE-Box-02", "8C:1F:64:A0:00:02"));
        // The refusal appears in the latest dialog's tips text rather than as a toast, so the test
        // polls that view.
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips);
        assertTrue(AppHost.waitFor(() -> tips.getText().toString().equals("设备验证失败，请检查该设备是否已授权")));
        main.findViewById(R.id.menu_button).performClick();
        // The menu button opens a dialog whose activate row starts ScanActivity for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_active).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        Robolectric.buildActivity(ScanActivity.class, scan).setup(); // opens; its camera's decode is the result below
        // The scan result comes back under the zxing RESULT extra, and the app posts it as
        // serialcode to device/activate.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ALD3H7N9W4"));
        assertTrue(toasted("激活成功"));
        assertTrue(AppConfig.isWakeSessionActive);
        // A successful activation records the box's name on the headset helper.
        assertEquals("ALADE-Box-02", BluetoothHeadsetUtil.activatedName);
        assertTrue(last("device/activate").contains("\"serialcode\":\"ALD3H7N9W4\""));
    }

    @Test
    public void activationRepliesRefusedServerErrorAndAccepted() throws Exception {
        MainActivity main = (controller = start()).get();
        headsetConnected(device("ALADE-Box-03", "8C:1F:64:A0:00:03"));
        // A code with a space is refused before any request, with the app's own code-error string.
        // The next assertion checks that the code never reached the server.
        assertTrue(activate(main, "ALD 8K2M5Q1", main.getString(R.string.active_code_error)));
        assertFalse(last("device/activate").contains("ALD 8K2M5Q1"));
        // This code reaches the server and is refused there, so no wake session starts.
        assertTrue(activate(main, "ALD0000000", "激活码无效"));
        assertFalse(AppConfig.isWakeSessionActive);
        String url = AppConfig.bluetoothActiveUrl;
        AppConfig.bluetoothActiveUrl = AppConfig.serverBaseUrl + "upload"; // answers result_code 0, as a failing server does
        assertTrue(activate(main, "ALD8K2M5Q1", "网络数据异常，请稍后再试"));
        // The saved URL is restored so the same code then reaches the activation endpoint and is
        // accepted.
        AppConfig.bluetoothActiveUrl = url;
        assertFalse(AppConfig.isWakeSessionActive);
        assertTrue(activate(main, "ALD8K2M5Q1", "激活成功"));
        assertTrue(AppConfig.isWakeSessionActive);
    }

    /** Types the code into the activation dialog that the title bar's button opens. */
    private static boolean activate(MainActivity main, String code, String reply) throws InterruptedException {
        // Each call reopens the dialog from the menu button, so every attempt works on the newest
        // dialog.
        main.findViewById(R.id.menu_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_active)).setText(code);
        dialog.findViewById(R.id.bt_active).performClick();
        // True only if the expected reply shows up as the latest toast.
        return toasted(reply);
    }
}

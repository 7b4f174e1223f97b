/*
 * Tests the drawer's screens under Robolectric. Some are opened from the main screen through the
 * intent a click started; others are built directly. Content providers answering with fixed rows
 * fill the contacts and the media store, and the stub server receives uploads and feedback.
 * Dialogs, toasts and permission requests are driven through Robolectric's shadows. Each test
 * checks what a screen shows and stores after a user's steps, or what it sends to the server and
 * how it handles refusal and network failure.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.ResponseHandler;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;

import stubserver.StubServer;

/** The drawer's screens (profile, settings, feedback, speaker box connection). */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /** The phone's contacts or media store: answers every query with the rows given. */
    public static class Rows extends ContentProvider {
        /**
         * Null until a test assigns it, so a query made before then returns null.
         */
        MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection, arguments and sort order are ignored: every query gets the same
         * cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private static <T extends Activity> T open(Activity from, int item, Class<T> type) throws InterruptedException {
        from.findViewById(item).performClick();
        // Builds the screen from the intent the click started, found by class name through
        // StartTest.started.
        return Robolectric.buildActivity(type, StartTest.started(from, type.getName())).setup().get();
    }

    private static String text(Object in, int id) {
        // Works on both activities and dialogs, whose findViewById methods are separate.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so that work the click posts, such as showing a dialog, has run
        // before the test reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File picture(String name, int width) throws Exception {
        // Writes a blank ARGB PNG of the given width and 60 px height to the external cache
        // directory.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void userInfoChangesTheNicknameTheGenderAndTheBuiltInAvatar() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfoActivity info = open(main, R.id.nav_icon, UserInfoActivity.class);
        tap(info, R.id.ll_change_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        name.setText("#阿拉"); // input starting with a sign other than '_' is dropped
        assertEquals("", name.getText().toString());
        // Confirming with nothing typed keeps the dialog open and puts an error on the field.
        dialog.findViewById(R.id.iv_confirm).performClick();
        assertEquals("请输入", name.getError().toString());
        name.setText("阿拉_小明");
        dialog.findViewById(R.id.iv_confirm).performClick();
        // The new name shows on this screen and also on the main screen, which is still alive.
        assertEquals("阿拉_小明", text(info, R.id.tv_name));
        assertEquals("阿拉_小明", text(main, R.id.tv_name));
        // A toast confirms the name change.
        assertEquals(info.getString(R.string.change_name), ShadowToast.getTextOfLatestToast());

        tap(info, R.id.ll_change_gender);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_female).performClick();
        // The gender dialog's female choice updates the label.
        assertEquals("女", text(info, R.id.tv_gender));

        tap(info, R.id.rl_update_ivator);
        dialog = ShadowDialog.getLatestDialog();
        RecyclerView avatars = dialog.findViewById(R.id.rv_avators);
        // The avatar item reacts to a touch-up, so a raw ACTION_UP at (1, 1) is sent instead of a
        // click. The second item maps to avator1.
        avatars.getChildAt(1).findViewById(R.id.iv_ivator).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("avator1", SettingsStore.getAvatar());
        assertFalse(dialog.isShowing());
        assertEquals(info.getString(R.string.change_icon), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userInfoTakesTheAvatarPhotoFromTheGalleryOrTheCameraOnceAllowed() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_icon).performClick();
        // The controller is kept so the screen can be recreated at the end.
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, StartTest.started(main, UserInfoActivity.class.getName())).setup();
        UserInfoActivity info = screen.get();
        File avatar = new File(info.getFilesDir(), "avator.png");
        tap(info, R.id.rl_update_ivator);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_gallery).performClick();
        Intent gallery = StartTest.started(info, Intent.ACTION_PICK);
        // The gallery answers with a file URI to an 80 × 60 picture. Afterwards avator.png exists
        // in the files directory and the dialog is closed.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("cat.png", 80))));
        assertTrue(avatar.exists());
        assertFalse(dialog.isShowing());

        tap(info, R.id.rl_update_ivator);
        dialog = ShadowDialog.getLatestDialog();
        // Denied here so that the camera button must ask for the permission first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        dialog.findViewById(R.id.iv_photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        // The answers are delivered by hand: a denial gives a toast and no camera, and a later
        // grant starts the camera.
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(info.getString(R.string.please_camera), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = StartTest.started(info, MediaStore.ACTION_IMAGE_CAPTURE);
        info.onActivityResult(292, Activity.RESULT_OK, null); // the camera kept no photo: the avatar stays
        assertTrue(avatar.exists());
        // The shot is written to temp under the name the camera intent's EXTRA_OUTPUT URI ends
        // with, and then the result is returned for that intent.
        shoot(info, camera);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(avatar.exists());
        // The temp directory must still exist, or list() would return null; only the shot inside
        // it is gone.
        assertEquals(0, new File(info.getFilesDir(), "temp").list().length); // the camera's shot is removed
        assertFalse(dialog.isShowing());

        tap(info, R.id.rl_update_ivator);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_photo).performClick();
        shoot(info, StartTest.started(info, MediaStore.ACTION_IMAGE_CAPTURE));
        // The result lands on a new instance, which must still find and remove the shot.
        info = screen.recreate().get(); // the screen turns while the camera is in front
        info.onActivityResult(292, Activity.RESULT_OK, null);
        assertEquals(0, new File(info.getFilesDir(), "temp").list().length);
    }

    /** The camera app: writes its shot where the intent asks. */
    private static void shoot(Activity from, Intent camera) throws Exception {
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must have created temp already; the URI's last path segment is the file name.
        try (OutputStream out = new FileOutputStream(new File(from.getFilesDir(), "temp/" + photo.getLastPathSegment()))) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void settingsChooseTheSimUploadTheContactsAndClearTheChatHistory() throws Exception {
        AppHost.prepare();
        // Two SIMs make the SIM choice visible; the next test, without this setup, finds it
        // hidden.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(2);
        Rows contacts = Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        // The columns of the contacts data rows the upload reads, with one phone row whose data2
        // type is 2, the mobile type.
        contacts.rows = new MatrixCursor(new String[]{"contact_id", "display_name", "mimetype", "data1", "data2", "data3", "data4"});
        contacts.rows.addRow(new Object[]{7, "张三", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "13800000007", 2, null, null});
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(settings, R.id.rl_switch_sim);
        ShadowDialog.getLatestDialog().findViewById(R.id.sim_1).performClick();
        // Choosing the first SIM updates the label, the static flag and the stored setting.
        assertEquals("卡1", text(settings, R.id.switch_sim));
        assertTrue(AppConfig.firstSim);
        assertTrue(SettingsStore.getBoolean("FIRST_SIM", false));

        View upload = settings.findViewById(R.id.switch_upload_contact);
        upload.performClick();
        // The latest dialog is the upload's progress dialog, shown until the upload ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(AppHost.waitFor(() -> !progress.isShowing()));
        // The switch is usable again once the upload has finished, and the time of the upload is
        // stored.
        assertTrue(upload.isEnabled());
        assertTrue(SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0) > 0);
        // The stub server saw an upload body with a contact entry holding the row's name and
        // number.
        assertTrue(StubServer.received("upload").stream().anyMatch(s -> s.contains("\"contact\"") && s.contains("张三") && s.contains("13800000007")));

        tap(settings, R.id.rl_clean_cache);
        // With no messages stored, the clean action only shows a toast.
        assertEquals(settings.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());
        // Adds a user text and waits until more than one message is stored.
        ResponseHandler.onUserText("你好");
        assertTrue(AppHost.waitFor(() -> MessageStore.countMessages() > 1));
        tap(settings, R.id.rl_clean_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the stored count and the in-memory list must be empty.
        assertTrue(AppHost.waitFor(() -> MessageStore.countMessages() == 0 && MessageStore.getMessages().isEmpty()));
    }

    @Test
    public void settingsWithOneSimHideTheChoiceAndWithoutTheContactsPermissionExplain() throws Exception {
        // Denied before the screen starts. No AppHost.prepare is needed, since the denied upload
        // never reaches the network.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without the two-SIM setup of the test above, the SIM choice is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.rl_switch_sim).getVisibility());
        View upload = settings.findViewById(R.id.switch_upload_contact);
        upload.performClick();
        // The switch stays disabled while the permission request is open.
        assertFalse(upload.isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial opens a dialog explaining where to allow the permission, and re-enables the
        // switch.
        assertTrue(text(ShadowDialog.getLatestDialog(), android.R.id.message).startsWith("请先在设置或权限管理应用中允许"));
        assertTrue(upload.isEnabled());
    }

    private static void pick(FeedbackActivity feedback, int slot) throws Exception {
        // Clicking a slot opens the image picker. Its first cell is chosen, the picker finishes,
        // and its result is handed back to the feedback screen.
        feedback.findViewById(slot).performClick();
        Intent intent = StartTest.started(feedback, ImagePickerActivity.class.getName());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.gv_photo);
        // The grid fills after setup, so the test waits for its first cell.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(feedback).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void feedbackSendsTheTextThePhoneAndThePickedImages() throws Exception {
        AppHost.prepare();
        File cat = picture("cat.png", 80);
        Rows media = Robolectric.setupContentProvider(Rows.class, MediaStore.AUTHORITY);
        media.rows = new MatrixCursor(new String[]{"_data", "_display_name", "date_added", "mime_type", "_size", "_id"});
        // One media row points at the real PNG, so the picker lists exactly one image.
        media.rows.addRow(new Object[]{cat.getPath(), "cat.png", 1, "image/png", cat.length(), 1});
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        pick(feedback, R.id.image_add_1);
        pick(feedback, R.id.image_add_2);
        pick(feedback, R.id.image_add_4);
        // Slots 1, 2 and 4 are filled and slot 1 is removed, leaving two images.
        feedback.findViewById(R.id.image_del_1).performClick();
        ((EditText) feedback.findViewById(R.id.edit_text)).setText("希望多一些儿歌");
        // The counter shows the text's length, 7, over its limit of 300.
        assertEquals("7/300", text(feedback, R.id.text_num));
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13800138000");
        feedback.findViewById(R.id.bt_send).performClick();

        // A successful send closes the screen with the geted_advice toast.
        assertTrue(AppHost.waitFor(feedback::isFinishing));
        assertEquals(feedback.getString(R.string.geted_advice), ShadowToast.getTextOfLatestToast());
        List<String> sent = StubServer.received("operation/feedbackV2");
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.contains("希望多一些儿歌") && last.contains("13800138000"));
        // Two images are sent, keyed up to images2, with no images3.
        assertTrue(last, last.contains("\"images2\"") && !last.contains("\"images3\""));
    }

    @Test
    public void feedbackRefusesEmptyTextAndAWrongPhoneAndReportsNetworkFailure() throws Exception {
        AppHost.prepare();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        int before = StubServer.received("operation/feedbackV2").size();
        EditText text = feedback.findViewById(R.id.edit_text), phone = feedback.findViewById(R.id.et_phone);
        View send = feedback.findViewById(R.id.bt_send), loading = feedback.findViewById(R.id.pb_loading);
        // Text made only of whitespace counts as no text.
        text.setText("  ");
        send.performClick();
        assertEquals(feedback.getString(R.string.need_your_advice), ShadowToast.getTextOfLatestToast());
        text.setText("很好用");
        // An 11-digit number the screen does not accept. It is refused before any request is made,
        // so loading stays hidden.
        phone.setText("12345678901");
        send.performClick();
        assertEquals(feedback.getString(R.string.input_right_phone), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());

        int closed;
        // Binding port 0 and then closing the socket gives a port with no listener, so connecting
        // to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppConfig.serverBaseUrl = AppConfig.serverBaseUrl.replace(":" + AppHost.PORT, ":" + closed);
        // An empty phone is accepted, so this send reaches the network step.
        phone.setText("");
        send.performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(AppHost.waitFor(() -> feedback.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(feedback.isFinishing());
        assertEquals(before, StubServer.received("operation/feedbackV2").size());

        AppConfig.serverBaseUrl = AppConfig.serverBaseUrl.replace(":" + closed, ":" + AppHost.PORT) + "old/"; // the server refuses
        for (String number : new String[]{"", "13800138000"}) {
            // Resetting the toasts makes the wait see this send's toast, not the previous one.
            ShadowToast.reset();
            phone.setText(number);
            send.performClick();
            assertTrue(AppHost.waitFor(() -> feedback.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(View.GONE, loading.getVisibility());
        }
    }

    @Test
    public void speakerBoxStepsFollowTheBluetoothSwitchThePairingAndTheActivation() throws Exception {
        AppHost.prepare();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on makes step one selected from the start.
        shadowOf(adapter).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_speaker_box_connect).performClick();
        // The screen also receives window focus before its step states are read.
        SpeakerBoxConnectActivity box = Robolectric.buildActivity(SpeakerBoxConnectActivity.class,
                StartTest.started(main, SpeakerBoxConnectActivity.class.getName())).setup().windowFocusChanged(true).get();
        View step1 = box.findViewById(R.id.iv_step_1), step2 = box.findViewById(R.id.iv_step_2);
        assertTrue(step1.isSelected());
        assertFalse(step2.isSelected());
        box.findViewById(R.id.rl_step_1).performClick();
        // Step one opens the system Bluetooth settings.
        StartTest.started(box, Settings.ACTION_BLUETOOTH_SETTINGS);
        box.findViewById(R.id.rl_step_3).performClick();
        // Step three refuses while no box is paired.
        assertEquals(box.getString(R.string.please_pair_box), ShadowToast.getTextOfLatestToast());

        BluetoothDevice speaker = adapter.getRemoteDevice("8C:1F:64:A0:00:09");
        shadowOf(speaker).setName("ALADE-Box-09");
        Intent a2dp = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker);
        // An A2DP connection broadcast for a device with a box name marks step two. The same
        // intent is reused later with its state replaced.
        main.sendBroadcast(a2dp.putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        assertTrue(AppHost.waitFor(step2::isSelected));
        box.findViewById(R.id.rl_step_3).performClick();
        assertEquals(box.getString(R.string.please_active), ShadowToast.getTextOfLatestToast());

        // Activation is entered in the dialog that the main screen's menu button opens.
        main.findViewById(R.id.menu_button).performClick();
        Dialog activation = ShadowDialog.getLatestDialog();
        ((EditText) activation.findViewById(R.id.et_active)).setText("ALD6T1R8Z2");
        activation.findViewById(R.id.bt_active).performClick();
        assertTrue(AppHost.waitFor(() -> AppConfig.isWakeSessionActive));
        box.findViewById(R.id.rl_step_3).performClick();
        // Once activated, step three opens the box list.
        StartTest.started(box, BoxListActivity.class.getName());

        main.sendBroadcast(a2dp.putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED)); // unpaired
        // A disconnection broadcast clears step two again.
        assertTrue(AppHost.waitFor(() -> !step2.isSelected()));
    }
}

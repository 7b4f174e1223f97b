/*
 * Settings screen with three actions: choosing the SIM card when the device reports two or more,
 * uploading contacts, and clearing the stored chat history. The contact upload revolves around the
 * uploading flag and the upload row's enabled state. A tap disables the row and asks
 * SettingsPermissions for the contacts permission, and permission results are passed back to it.
 * The row is enabled again by a permission failure handler or by a ContactUploadEvent marked
 * finished. Progress arrives over EventBus, so the activity registers in onCreate and unregisters
 * in onDestroy.
 */
package com.pelledor.alade.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.BotConnector;
import com.pelledor.alade.model2.ContactUploadEvent;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.DisplayUtil;
import com.pelledor.alade.util.NetworkUtils;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.io.File;
import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    private RelativeLayout uploadContactLayout;
    /**
     * Set on a tap and by startContactUpload. It is cleared only by the finish event and the two
     * permission handlers, so repeated taps start no second request.
     */
    private boolean uploading = false;
    /**
     * Holds only the upload progress dialog; the other dialogs in this class use locals of the
     * same name.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;

    public void showAlert(String title, String informationString) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(informationString)
                .setPositiveButton("确定", null).create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.white_background);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A quarter of the display height, e.g. 480 px on a screen 1920 px tall. Here it is set
        // before show(), while showConfirmDialog adjusts its window after show().
        layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.25);
        window.setAttributes(layoutParams);
        dialog.show();
    }

    public void showConfirmDialog(String title, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes every stored message; an AlertDialog button press also closes the
                // dialog.
                MessageStore.clearAll();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.25);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(R.drawable.white_background);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactUploadProgress(ContactUploadEvent progress) {
        // Both checks need the dialog to exist, because progressBar is only assigned in
        // showContactDialog. Events with a value of 0 or less leave the bar unchanged.
        if (dialog != null && progress.getValue() > 0) {
            progressBar.setProgress(progress.getValue());
        }
        // A finished event ends the upload whatever its value and enables the row for another
        // attempt.
        if (dialog != null && progress.isFlag()) {
            uploading = false;
            uploadContactLayout.setEnabled(true);
            dialog.dismiss();
        }
    }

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
        final TextView simText = findViewById(R.id.switch_sim);
        simText.setText(AppConfig.firstSim ? "卡1" : "卡2");
        RelativeLayout switchSimLayout = findViewById(R.id.rl_switch_sim);
        // With fewer than two SIM cards the row is hidden, though its click listener is still
        // attached.
        switchSimLayout.setVisibility(NetworkUtils.getSimCount(this) >= 2 ? View.VISIBLE : View.GONE);
        switchSimLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_switch_sim, null);
                RadioGroup simChooser = dialogView.findViewById(R.id.sim_chooser);
                final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setView(dialogView)
                        .create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.main_music_bg);
                // Preselects from the stored preference, defaulting to card 2 when nothing is
                // saved, while simText above reflects AppConfig.firstSim.
                simChooser.check(SettingsStore.getBoolean("FIRST_SIM", false) ? R.id.sim_1 : R.id.sim_2);
                simChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        boolean firstSim;
                        switch (checkedId) {
                            case R.id.sim_1:
                                firstSim = true;
                                AppConfig.firstSim = firstSim;
                                simText.setText("卡1");
                                break;
                            case R.id.sim_2:
                                firstSim = false;
                                AppConfig.firstSim = firstSim;
                                simText.setText("卡2");
                                break;
                            // Any other id, such as -1 when the group is cleared, returns without
                            // saving or closing the dialog.
                            default:
                                return;
                        }
                        // Stored in SettingsStore as well as in AppConfig; the dialog reads this
                        // key for its preselection the next time it opens.
                        SettingsStore.putBoolean("FIRST_SIM", firstSim);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        uploadContactLayout = findViewById(R.id.switch_upload_contact);
        uploadContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!uploading) {
                    uploading = true;
                    uploadContactLayout.setEnabled(false);
                    // The row stays disabled until a permission handler or the finishing upload
                    // event enables it again.
                    SettingsPermissions.requestContactsPermission(SettingsActivity.this);
                }
            }
        });
        RelativeLayout clearCacheLayout = findViewById(R.id.rl_clean_cache);
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored messages there is nothing to clear, so only a toast is shown.
                if (MessageStore.countMessages() == 0) {
                    ToastUtil.showToast(SettingsActivity.this, getString(R.string.no_cache));
                    return;
                }
                // The message embeds the getCacheSize() text, e.g. 30.73Kb.
                showConfirmDialog("清除历史记录", "当前有" + getCacheSize() + "的聊天记录,是否确认删除?");
            }
        });
    }

    /**
     * Builds the upload dialog, 200 dp wide and 17% of the display tall. progressBar is only set
     * here, so onContactUploadProgress can update the bar only after this has run.
     */
    public void showContactDialog() {
        dialog = new AlertDialog.Builder(this, R.style.ContactDialog).setView(R.layout.dialog_uploadercontact)
                .setCancelable(true)
                .show();
        dialog.getWindow().setLayout(DisplayUtil.dpToPx(200.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_background);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.17);
        dialog.getWindow().setAttributes(layoutParams);
        progressBar = dialog.findViewById(R.id.pb_upload);
    }

    public String getCacheSize() {
        String path = AppConfig.appContext.getDatabasePath("MsgRecords.db").getPath();
        File file = new File(path);
        if (file.isFile()) {
            if (file.exists()) {
                // Bytes are divided by 1000 and a fixed 20.47 is subtracted, so a 51,200-byte file
                // gives 51.2 - 20.47 = 30.73.
                double cacheSize = (file.length() / 1000.0) - 20.47;
                BigDecimal bigDecimal = new BigDecimal(cacheSize);
                // BigDecimal rounds half-up to two decimals before the unit is chosen.
                double sizeKb = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                Log.i("info", "获取到的文件的大小为" + sizeKb);
                // Values below 1024 are reported in Kb. From 1024 up the value is divided by 1000,
                // so 1979.53 is shown as about 1.98 followed by Mb.
                if (sizeKb < 1024) {
                    return sizeKb + "Kb";
                } else {
                    return sizeKb / 1000 + "Mb";
                }
            }
        }
        // Reached when the database path is not an existing file.
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Registration precedes initViews, so upload events posted while the screen is alive reach
        // onContactUploadProgress on the main thread.
        EventBus.getDefault().register(this);
        initData();
        initViews();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that SettingsPermissions can act on it for this activity.
        SettingsPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Marks the upload as running, enables contact upload in AppConfig and BotConnector, and opens
     * the progress dialog that onContactUploadProgress updates.
     */
    void startContactUpload() {
        // Repeats the flag and row state that the tap handler sets, so the running state holds
        // however this method is entered.
        uploading = true;
        uploadContactLayout.setEnabled(false);
        AppConfig.shouldUploadContact = true;
        BotConnector.setContactUploadEnabled(true);
        showContactDialog();
    }

    /**
     * Resets the upload state so the row can be tapped again, then shows the quarter-height alert
     * saying the contacts permission is needed.
     */
    void handleContactPermissionMissing() {
        uploading = false;
        uploadContactLayout.setEnabled(true);
        showAlert("缺少读取联系人权限！", "请先在设置或权限管理应用中允许蓝牙智能耳机读取联系人的权限");

    }

    /**
     * Same reset and alert as handleContactPermissionMissing; the two differ only in name.
     */
    void handleContactPermissionDenied() {
        uploading = false;
        uploadContactLayout.setEnabled(true);
        showAlert("缺少读取联系人权限！", "请先在设置或权限管理应用中允许蓝牙智能耳机读取联系人的权限");
    }
}

/*
 * Shows a feedback form with a text box, an optional phone field and four image slots, and sends
 * it all to the server in one upload. Each add icon checks storage permission, then opens
 * ImagePickerActivity with request code 1 to 4, which maps to slots 0 to 3. onActivityResult shows
 * the picked image in that slot, stores the re-encoded path in imagePaths and shows the slot's
 * delete icon. The send button checks the input, gathers the filled slots and calls
 * HttpClient.upload. Its callback returns to the UI thread to reset submitting and the loading
 * bar, and it closes the screen on success.
 */
package com.pelledor.alade.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.DisplayUtil;
import com.pelledor.alade.util.HttpClient;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity {

    private TextView countText;
    private EditText contentEdit, phoneEdit;
    private ProgressBar loadingBar;
    /**
     * addImageN shows slot N's thumbnail, or the input_img drawable when empty, and opens the
     * picker; delImageN is shown only while slot N holds a picked image, and it clears that slot.
     */
    private ImageView addImage1, addImage2, addImage3, addImage4;
    private ImageView delImage1, delImage2, delImage3, delImage4;
    private Button sendButton;
    private MyTitleBar titleBar;
    /**
     * Set when a send starts and cleared when its answer or network failure comes back; while it
     * is set, the send button only shows a wait message.
     */
    private boolean submitting = false;
    /**
     * Slot i is empty while it holds String.valueOf(i), so "0" to "3". A filled slot holds the
     * path of the re-encoded copy from DisplayUtil.encodeImage. Send skips any slot still equal
     * to its index, and delete restores that value, so the two must stay in step.
     */
    private String[] imagePaths = {"0", "1", "2", "3"};

    /**
     * Opens the feedback screen with a plain intent and no extras; the form always starts empty.
     */
    public static void start(Context c) {
        Intent intent = new Intent(c, FeedbackActivity.class);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        // initViews adds listeners to contentEdit and titleBar, which initData looks up, so
        // initData must run first or those fields are still null.
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initData() {
        contentEdit = findViewById(R.id.edit_text);
        phoneEdit = findViewById(R.id.et_phone);
        countText = findViewById(R.id.text_num);
        titleBar = findViewById(R.id.title_bar);
        addImage1 = findViewById(R.id.image_add_1);
        addImage2 = findViewById(R.id.image_add_2);
        addImage3 = findViewById(R.id.image_add_3);
        addImage4 = findViewById(R.id.image_add_4);
        delImage1 = findViewById(R.id.image_del_1);
        delImage2 = findViewById(R.id.image_del_2);
        delImage3 = findViewById(R.id.image_del_3);
        delImage4 = findViewById(R.id.image_del_4);
        sendButton = findViewById(R.id.bt_send);
        loadingBar = findViewById(R.id.pb_loading);
        // All nine clickable views (four add, four delete, send) use this activity as their
        // listener, so the onClick switch below handles every one of them.
        addImage1.setOnClickListener(this);
        addImage2.setOnClickListener(this);
        addImage3.setOnClickListener(this);
        addImage4.setOnClickListener(this);
        delImage1.setOnClickListener(this);
        delImage2.setOnClickListener(this);
        delImage3.setOnClickListener(this);
        delImage4.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the length from the field, not from s, and shows it against 300; for
                // example, 12 characters show "12/300". Nothing here stops input at 300.
                countText.setText(contentEdit.getText().length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The title bar's back icon closes the screen and drops whatever was typed or picked.
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 to 4 come from the add clicks and fill slots 0 to 3. Only the first path
        // in select_result is used. A cancelled pick, or any other code, leaves every slot as it
        // was. Picking again for a filled slot overwrites its path.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            Picasso.with(FeedbackActivity.this)
                    .load(new File(images.get(0)))
                    .config(Bitmap.Config.RGB_565)
                    .into(addImage1);
            // The slot keeps the path of the re-encoded copy, and that is what send uploads.
            imagePaths[0] = DisplayUtil.encodeImage(images.get(0), this);
            delImage1.setVisibility(View.VISIBLE);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            Picasso.with(FeedbackActivity.this)
                    .load(new File(images.get(0)))
                    .config(Bitmap.Config.RGB_565)
                    .into(addImage2);
            imagePaths[1] = DisplayUtil.encodeImage(images.get(0), this);
            delImage2.setVisibility(View.VISIBLE);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            Picasso.with(FeedbackActivity.this)
                    .load(new File(images.get(0)))
                    .config(Bitmap.Config.RGB_565)
                    .into(addImage3);
            imagePaths[2] = DisplayUtil.encodeImage(images.get(0), this);
            delImage3.setVisibility(View.VISIBLE);
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            Picasso.with(FeedbackActivity.this)
                    .load(new File(images.get(0)))
                    .config(Bitmap.Config.RGB_565)
                    .into(addImage4);
            imagePaths[3] = DisplayUtil.encodeImage(images.get(0), this);
            delImage4.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each add case works the same way: if READ_EXTERNAL_STORAGE is granted, onSuccess
            // launches the picker with the slot's request code; if not, onFailed only shows a
            // toast and no picker opens.
            case R.id.image_add_1:
                Permissions.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Permissions.PermissionCallback() {
                    @Override
                    public void onFailed(int requestCode) {
                        ToastUtil.showToast(FeedbackActivity.this, getString(R.string.no_save_permissions));
                    }

                    @Override
                    public void onSuccess() {
                        startActivityForResult(new Intent(FeedbackActivity.this, ImagePickerActivity.class), 1);
                    }
                });
                break;
            case R.id.image_add_2:
                Permissions.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Permissions.PermissionCallback() {
                    @Override
                    public void onFailed(int requestCode) {
                        ToastUtil.showToast(FeedbackActivity.this, getString(R.string.no_save_permissions));
                    }

                    @Override
                    public void onSuccess() {
                        startActivityForResult(new Intent(FeedbackActivity.this, ImagePickerActivity.class), 2);
                    }
                });
                break;
            case R.id.image_add_3:
                Permissions.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Permissions.PermissionCallback() {
                    @Override
                    public void onFailed(int requestCode) {
                        ToastUtil.showToast(FeedbackActivity.this, getString(R.string.no_save_permissions));
                    }

                    @Override
                    public void onSuccess() {
                        startActivityForResult(new Intent(FeedbackActivity.this, ImagePickerActivity.class), 3);
                    }
                });
                break;
            case R.id.image_add_4:
                Permissions.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Permissions.PermissionCallback() {
                    @Override
                    public void onFailed(int requestCode) {
                        ToastUtil.showToast(FeedbackActivity.this, getString(R.string.no_save_permissions));
                    }

                    @Override
                    public void onSuccess() {
                        startActivityForResult(new Intent(FeedbackActivity.this, ImagePickerActivity.class), 4);
                    }
                });
                break;
            // Deleting puts back the placeholder drawable and the slot's index string, so send
            // skips the slot again; the re-encoded file is not removed here.
            case R.id.image_del_1:
                addImage1.setImageResource(R.drawable.input_img);
                imagePaths[0] = "0";
                delImage1.setVisibility(View.GONE);
                break;
            case R.id.image_del_2:
                addImage2.setImageResource(R.drawable.input_img);
                imagePaths[1] = "1";
                delImage2.setVisibility(View.GONE);
                break;
            case R.id.image_del_3:
                addImage3.setImageResource(R.drawable.input_img);
                imagePaths[2] = "2";
                delImage3.setVisibility(View.GONE);
                break;
            case R.id.image_del_4:
                addImage4.setImageResource(R.drawable.input_img);
                imagePaths[3] = "3";
                delImage4.setVisibility(View.GONE);
                break;

            case R.id.bt_send:
                // While a send is in progress, a second tap only shows a wait message, so the same
                // feedback is not uploaded twice.
                if (submitting) {
                    ToastUtil.showToast(FeedbackActivity.this, getString(R.string.please_wait));
                    break;
                }
                // Blank or whitespace-only text stops the send before submitting changes, so no
                // state needs undoing.
                if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                    ToastUtil.showToast(FeedbackActivity.this, getString(R.string.need_your_advice));
                    break;
                }
                // submitting is set and the loading bar shown before the phone check, so the
                // invalid-phone branch below has to undo both.
                submitting = true;
                loadingBar.setVisibility(View.VISIBLE);
                // An empty phone field takes this path and uploads only the text; a filled one
                // must pass isValidPhone further down.
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    String[] textProperties = new String[]{contentEdit.getText().toString().trim()};
                    ArrayList<String> images = new ArrayList<>();
                    // Gathers filled slots in order and drops their positions; for example
                    // {"/a.jpg", "1", "/c.jpg", "3"} gives [/a.jpg, /c.jpg] and a count of 2, and
                    // four empty slots give an empty list.
                    for (int i = 0; i < imagePaths.length; i++) {
                        if (!imagePaths[i].equals(String.valueOf(i))) {
                            String imagePath = imagePaths[i];
                            images.add(imagePath);
                            Log.d("image url:", imagePath + "");
                        }
                    }
                    String url = AppConfig.serverBaseUrl + "operation/feedbackV2/";
                    // The number after the text array equals that array's length, here 1 for the
                    // content alone; the image count is passed the same way as images.size().
                    HttpClient.upload(url, textProperties, 1, images, images.size(),
                            new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Success is any body that contains the substring "success",
                                    // wherever it appears; anything else is handled as a failure.
                                    String resultJson = response.body().string();
                                    if (resultJson.contains("success")) {
                                        // View changes and the submitting reset are posted with
                                        // runOnUiThread because they happen inside the network
                                        // callback; on success the screen closes.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showToast(FeedbackActivity.this, getString(R.string.geted_advice));
                                                submitting = false;
                                                loadingBar.setVisibility(View.GONE);
                                                finish();
                                            }
                                        });
                                    } else {
                                        // On a non-success body the response code is logged and
                                        // the screen stays open, so the user can tap send again
                                        // once submitting is false.
                                        AppLog.logAndUpload("反馈问题失败", response.code());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showToast(FeedbackActivity.this, getString(R.string.network_error));
                                                submitting = false;
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    // In this no-phone branch a network failure only prints the
                                    // stack trace; the phone branch below reports it through
                                    // AppLog instead.
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(FeedbackActivity.this, getString(R.string.network_error));
                                            submitting = false;
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                    break;
                }
                // A filled but invalid phone undoes the state set above and sends nothing.
                if (!StringUtil.isValidPhone(phoneEdit.getText().toString().trim())) {
                    submitting = false;
                    loadingBar.setVisibility(View.GONE);
                    ToastUtil.showToast(FeedbackActivity.this, getString(R.string.input_right_phone));
                    break;
                }
                // The content comes first and the phone second; the number 2 passed to upload
                // matches this array's length.
                String[] properties = new String[]{contentEdit.getText().toString().trim(), phoneEdit.getText().toString().trim()};
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < imagePaths.length; i++) {
                    if (!imagePaths[i].equals(String.valueOf(i))) {
                        paths.add(imagePaths[i]);
                    }
                }
                String url = AppConfig.serverBaseUrl + "operation/feedbackV2/";
                // Apart from the extra phone property, this upload and its handling of success and
                // failure match the no-phone branch.
                HttpClient.upload(url, properties, 2, paths, paths.size(),
                        new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String resultJson = response.body().string();
                                if (resultJson.contains("success")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(FeedbackActivity.this, getString(R.string.geted_advice));
                                            submitting = false;
                                            loadingBar.setVisibility(View.GONE);
                                            finish();
                                        }
                                    });
                                } else {
                                    AppLog.logAndUpload("反馈问题失败", response.code());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(FeedbackActivity.this, getString(R.string.network_error));
                                            submitting = false;
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call call, final IOException e) {
                                // Network failures in this branch are logged and uploaded with the
                                // exception text before the UI is reset.
                                AppLog.logAndUpload("反馈问题失败", e.toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(FeedbackActivity.this, getString(R.string.network_error));
                                        submitting = false;
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                break;
        }
    }

}

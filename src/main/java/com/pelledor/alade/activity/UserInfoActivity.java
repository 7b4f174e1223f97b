/*
 * Lets the user view and change a nickname, a gender and an avatar, all stored through
 * SettingsStore. Each row opens its own dialog. The avatar dialog offers eight preset drawables, a
 * camera capture into a temporary file exposed through a FileProvider URI, or a gallery pick. A
 * picked or captured image is downsampled, written as a PNG into the app's files directory, and
 * shown in preference to any preset name. After each change MainActivity's static instance is told
 * to refresh, and each avatar refresh also posts a "RefreshListIcon" TextHolder on EventBus.
 */
package com.pelledor.alade.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelledor.alade.R;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.view.customView.MyCircleImageView;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.widget.CustomLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity {
    @BindView(R.id.mTitleBar)
    MyTitleBar mTitleBar;
    @BindView(R.id.ll_change_name)
    LinearLayout mLlChangeName;
    @BindView(R.id.ll_change_gender)
    LinearLayout mLlChangeGender;
    @BindView(R.id.container)
    LinearLayout mContainer;
    @BindView(R.id.rl_update_ivator)
    RelativeLayout mRlUpdateIvator;
    @BindView(R.id.iv_user_img)
    MyCircleImageView mIvUserImg;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.tv_gender)
    TextView mTvGender;


    private Uri pendingUri = null;
    /**
     * Absolute path of the custom avatar PNG under getFilesDir(); when this file exists it wins
     * over any preset name.
     */
    private String avatorPath;
    private File tempFile;
    private static int requestCounter = 1;
    Uri captureUri;  // 拍摄照片的Uri位置
    private static int tempCounter;

    /**
     * Kept as a field so the adapter's touch handler and onActivityResult can dismiss the avatar
     * dialog; it is null until the dialog is first shown.
     */
    private AlertDialog avatorDialog;

    /**
     * Preset drawable names, filled by fillAvatarList the first time the avatar dialog opens.
     */
    private List<String> avatorList = new ArrayList<>();

    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ButterKnife.bind(this);
        // getFilesDir is the app's private internal storage, so writing the avatar there needs no
        // storage permission.
        avatorPath = getFilesDir() + File.separator + "avator.png";
        // The name is fixed once per activity instance, and kept with the capture's URI when the
        // screen is recreated while the camera is in front, so every capture reuses the same temp
        // file. Its parent directory is created just before each capture.
        tempFile = new File(getFilesDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (savedInstanceState != null) {
            tempFile = (File) savedInstanceState.getSerializable("temp_file");
            captureUri = savedInstanceState.getParcelable("capture_uri");
        }
        // initData sets the bound views, so ButterKnife.bind must already have run.
        initData();
        Log.d("onCreate",avatorPath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate, so case 292 of onActivityResult decodes the same
        // URI the camera wrote to.
        outState.putSerializable("temp_file", tempFile);
        outState.putParcelable("capture_uri", captureUri);
    }

    @Override
    protected void initViews() {

    }


    @Override
    protected void initData() {
        refreshAvatar();

        mTvName.setText(SettingsStore.getName(1));
        mTvGender.setText(SettingsStore.getSex());
        mTitleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 更新头像显示
     */
    private void refreshAvatar() {
        // A custom PNG takes precedence; otherwise the stored preset name is resolved to a
        // drawable id by name at run time. With neither, the view keeps the image from its layout.
        if (new File(avatorPath).exists()){
            mIvUserImg.setImageBitmap(BitmapFactory.decodeFile(avatorPath));
        }else if (SettingsStore.getAvatar()!=null){
            mIvUserImg.setBackground(null);
            mIvUserImg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(SettingsStore.getAvatar(),"drawable",getPackageName())));
        }

        // Posted on every call, including the first one from onCreate.
        EventBus.getDefault().post(new TextHolder("RefreshListIcon"));
    }


    /**
     * 编辑昵称弹框
     */
    private void showNameDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_set_name, null);
        final EditText text = view.findViewById(R.id.et_name);
        text.setText(SettingsStore.getName(1));
        //将光标置于文字末尾
        text.setSelection(text.getText().length());
        // nameFilter runs first, then the length filter caps the field at 10 characters.
        text.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(10)});
        TextView cancle = view.findViewById(R.id.iv_cancle);
        TextView confirm = view.findViewById(R.id.iv_confirm);

        dialog.setView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.drawable.white_background);
        // Back dismisses the dialog but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        dialog.show();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.0f;
        // The dialog is a quarter of the display height, 480 pixels on a 1920-pixel display; the
        // size is applied after show() so it targets the window being shown.
        params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.25);
        window.setAttributes(params);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows an inline error and keeps the dialog open; otherwise the
                // trimmed text is stored, shown here, pushed to MainActivity, and the dialog
                // closes.
                if (TextUtils.isEmpty(text.getText())) {
                    text.setError("请输入");
                } else {
                    SettingsStore.setName(text.getText().toString().trim());
                    mTvName.setText(text.getText().toString().trim());
                    MainActivity.instance.updateNickname();
                    ToastUtil.showToast(UserInfoActivity.this, getString(R.string.change_name));
                    dialog.dismiss();
                }
            }
        });


    }

    /**
     * 弹出更改性别选择弹框
     */
    private void showGenderDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        View view = getLayoutInflater().inflate(R.layout.dialog_set_sex, null);
        LinearLayout male = view.findViewById(R.id.iv_male);
        LinearLayout female = view.findViewById(R.id.iv_female);
        FrameLayout close = view.findViewById(R.id.close);

        dialog.setView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // Unlike the name dialog, this one also closes on a touch outside.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same label is stored and displayed, so the text view and SettingsStore hold
                // identical values.
                SettingsStore.setSex("男");
                mTvGender.setText("男");
                dialog.dismiss();
            }
        });

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setSex("女");
                mTvGender.setText("女");
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 编辑头像弹框
     */
    private void showAvatarDialog() {
        // Filling only when empty keeps each later opening from appending eight more names.
        if (avatorList == null || avatorList.size() == 0) {
            fillAvatarList();
        }

        avatorDialog = new AlertDialog.Builder(this).create();

        View view = getLayoutInflater().inflate(R.layout.dialog_change_avator, null);
        RecyclerView avatorRecycler = view.findViewById(R.id.rv_avators);
        ImageView photoImg = view.findViewById(R.id.iv_photo);
        ImageView galleryImg = view.findViewById(R.id.iv_gallery);
        ImageView close = view.findViewById(R.id.close);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(UserInfoActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatorRecycler.setLayoutManager(layoutManager);
        avatorRecycler.setAdapter(new AvatorAdapter(avatorList));


        avatorDialog.setView(view);
        avatorDialog.show();
        Window window = avatorDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.white_background);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        // Full display width and 28 percent of its height, for example 302 pixels on a
        // 1080-pixel-high display.
        params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.28);
        params.width = getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(params);

        avatorDialog.setCanceledOnTouchOutside(true);
        avatorDialog.setCancelable(true);

        photoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 启动拍照界面前讲临时文件路径赋值

                if (Build.VERSION.SDK_INT >= 23) {
                    // On API 23 and above without camera permission the capture is deferred:
                    // request code 293 leads to onRequestPermissionsResult, which repeats the
                    // steps below once the permission is granted.
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                293);
                        return;
                    }
                }
                // The camera app writes into this file, so its temp directory must exist first.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // getUriForFile turns the private file into a content URI for the given provider
                // authority, and it throws if no provider with that authority is configured.
                captureUri = FileProvider.getUriForFile(UserInfoActivity.this, "com.pelledor.alade.provider", tempFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With EXTRA_OUTPUT the camera stores the full image at captureUri rather than in
                // the result intent, which is why case 292 decodes from that URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                startActivityForResult(intent, 292);
            }
        });

        //Gallery site
        galleryImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back under code 291, and the chosen image's content URI is in
                // the result intent's data.
                Intent gallery = new Intent(Intent.ACTION_PICK, null);
                gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                startActivityForResult(gallery, 291);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatorDialog.dismiss();
            }
        });
    }

    /**
     * 构造头像列表
     */
    private void fillAvatarList() {
        // Names avator0 to avator7, each looked up later as a drawable resource by name.
        for (int i = 0; i < 8; i++) {
            avatorList.add(i, "avator" + i);
        }
    }

    /**
     * ButterKnife routes clicks on the three rows here, and the view id picks the dialog.
     */
    @OnClick({R.id.ll_change_name, R.id.ll_change_gender, R.id.rl_update_ivator})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_change_name:
                showNameDialog();
                break;
            case R.id.ll_change_gender:
                showGenderDialog();
                break;
            case R.id.rl_update_ivator:
                showAvatarDialog();
                break;
        }
    }

    /**
     * 选择头像列表适配器
     */
    private class AvatorAdapter extends RecyclerView.Adapter<UserInfoActivity.AvatorAdapter.AvatorViewHolder> {

        private List<String> avators;

        public AvatorAdapter(List<String> avators) {
            this.avators = avators;
        }

        @Override
        public UserInfoActivity.AvatorAdapter.AvatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_avator_info, parent, false);
            return new AvatorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserInfoActivity.AvatorAdapter.AvatorViewHolder holder, final int position) {
            holder.avatorView.setTag(avators.get(position));
            // getIdentifier resolves the name to a drawable id at run time and returns 0 for an
            // unknown name.
            holder.avatorView.setImageResource(getResources().getIdentifier(avators.get(position), "drawable", getPackageName()));

            holder.avatorView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The choice is taken when the finger lifts; returning true consumes every
                    // touch event, so no click listener on this view fires.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        SettingsStore.saveAvatar(avators.get(position));
                        refreshAvatar();
                        ToastUtil.showToast(UserInfoActivity.this, getString(R.string.change_icon));
                        avatorDialog.dismiss();
                        // Same sequence as the gallery and camera paths: store the preset name,
                        // redraw here, close the dialog, notify MainActivity.
                        MainActivity.instance.updateAvatar();
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return avators.size();
        }

        public class AvatorViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatorView;

            public AvatorViewHolder(View itemView) {
                super(itemView);
                avatorView = itemView.findViewById(R.id.iv_ivator);
            }
        }
    }

    /**
     * 昵称输入规范
     */
    InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the first inserted character decides. A multi-byte character, a letter or
            // digit, or an underscore keeps the whole inserted text; anything else drops it by
            // returning an empty string. When nothing is inserted, as on deletion, null accepts
            // the change as typed.
            if (start < end) {
                if (isMultiByteChar(source.charAt(start))) { // 中文字符
                    return source;
                } else if (Character.isLetterOrDigit(source.charAt(start))) { // 判断字母数字
                    Log.d("filter", source.toString());
                    return source;
                } else if (!String.valueOf(source.charAt(start)).equals("_")) { // 如果是数字和字符外，只允许使用下划线
                    return "";
                } else {
                    return source;
                }
            }
            return null;
        }
    };

    /**
     * 判断字符是否多字节
     */
    private boolean isMultiByteChar(char c) {
        // A char counts as multi-byte when its UTF-8 encoding needs more than one byte: 'a'
        // encodes to one byte and gives false, a CJK character to three and gives true.
        String charString = String.valueOf(c);
        try {
            byte[] bs;
            bs = charString.getBytes("UTF-8");
            if (bs.length > 1) {
                return true;
            }
            return false;
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run; if it did, the
            // method returns false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 293) {
            // Only the first result is read, since this request asks for the camera permission
            // alone.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtil.showToast(this, getString(R.string.please_camera));
            } else {
                // These steps mirror the camera click handler, so the capture starts straight
                // after the grant.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureUri = FileProvider.getUriForFile(this, "com.pelledor.alade.provider", tempFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                startActivityForResult(intent, 292);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "result_code: " + resultCode + "  request_code: " + requestCode);
        // Cancelled or failed picks and captures are ignored, leaving the current avatar in place.
        if (resultCode == RESULT_OK) {
            Log.d("resultok", "result_code: " + resultCode + "  request_code: " + requestCode);

            switch (requestCode) {
                case 291:
                    Uri uri = data.getData();
                    Bitmap bitmap = decodeSampledBitmap(uri);
                    if (bitmap != null) {
                        try {
                            // PNG is lossless, so the downsampled image is stored without further
                            // quality loss before the dialog closes and the avatar is redrawn here
                            // and in MainActivity.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(avatorPath));
                            ToastUtil.showToast(this, getString(R.string.change_icon));
                            // null when the screen was recreated while the gallery was in front
                            if (avatorDialog != null)
                                avatorDialog.dismiss();
                            refreshAvatar();
                            MainActivity.instance.updateAvatar();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 292:
                    // captureUri was set when the capture started, or restored in onCreate after
                    // recreation.
                    Bitmap photo = decodeSampledBitmap(captureUri);
                    Log.d("capture_img", captureUri.getPath());
                    // As for the gallery, a failed decode leaves the avatar unchanged.
                    if (photo == null)
                        break;

                    try {
                        File avatarFile = new File(avatorPath);
                        // The photo is already decoded in memory, so the old avatar and the
                        // camera's temp file can both be removed before the new PNG is written.
                        if (avatarFile.exists()){
                            avatarFile.delete();
                        }

                        if (tempFile.exists()){
                            tempFile.delete();
                        }

                        photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(avatorPath));
                        ToastUtil.showToast(this, getString(R.string.change_icon));
                        if (avatorDialog != null)
                            avatorDialog.dismiss();
                        refreshAvatar();
                        MainActivity.instance.updateAvatar();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * 缩小获取像素大小
     */
    // calculate the scale
    private Bitmap decodeSampledBitmap(Uri uri) {
        // The first pass, with inJustDecodeBounds set, reads only the dimensions and allocates no
        // pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, opts);

            float realWidth = opts.outWidth;
            float realHeight = opts.outHeight;
            Log.d("getSmallBitmap", "width: " + realWidth + "\noldHeight: " + realHeight);
            int scale = 1;
            // Scaling starts only when the image is taller than 400 and wider than 240 pixels, and
            // the factor is the smaller of the two rounded ratios. For 3000x4000, 4000/400 = 10
            // and 3000/240 = 12.5 rounds to 13, so scale is 10. For 200x800 the width ratio is
            // below 1, so scale stays 1.
            float scaleH = realHeight / 400f;
            // 先判断是否需要Scaled
            if (scaleH > 1) {
                float scaleW = realWidth / 240f;
                if (scaleW > 1) {
                    scale = Math.min(Math.round(scaleW), Math.round(scaleH));
                }
            }

            // The second decode opens a fresh stream because the first pass used up its own.
            // inSampleSize makes the decoder skip pixels, shrinking each side by about the scale
            // factor; a scale of 1 decodes at full size.
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;

            Log.d("getSmallBitmap", "scale:  " + scale);

            // Decode bitmap with inSampleSize set
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, opts);
        } catch (FileNotFoundException e) {
            // A URI that cannot be opened yields null, and both callers then leave the avatar
            // unchanged.
            e.printStackTrace();
            return null;
        }
    }
}

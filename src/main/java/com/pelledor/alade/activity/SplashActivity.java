/*
 * Shows the splash layout and, half a second after each resume, asks through EasyPermissions for
 * location, storage and phone-state permissions. The system's answer is forwarded to
 * EasyPermissions, which reports back through onPermissionsGranted and onPermissionsDenied. Once
 * every permission in the array is held, the activity opens the guide or the main screen, as
 * SettingsStore decides, and finishes. On denial it either offers the app settings screen or shows
 * a toast and finishes.
 */
package com.pelledor.alade.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelledor.alade.R;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.ToastUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions can report only part of the request as granted, so the whole array is
        // checked again; navigation happens only when all five are held.
        if (EasyPermissions.hasPermissions(SplashActivity.this, permissions)) {
            if (SettingsStore.shouldShowGuide()) {
                startActivity(new Intent(SplashActivity.this, GuideActivity.class));
            }else {
                startActivity(new Intent(SplashActivity.this,MainActivity.class));
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (!EasyPermissions.hasPermissions(SplashActivity.this, permissions)) {
            // A permanently denied permission can no longer be requested through the system
            // dialog, so the user is sent to the system settings screen instead of being asked
            // again.
            if (EasyPermissions.somePermissionPermanentlyDenied(SplashActivity.this, perms)) {
                new AppSettingsDialog.Builder(this).setPositiveButton("去设置").setRationale("缺少APP运行所必须权限，请在设置界面开启权限").setTitle("权限请求").build().show();
            } else {
                ToastUtil.showToast(SplashActivity.this, getString(R.string.no_permissions_finish));
                finish();
            }
        }
    }

    /**
     * Every entry must be granted before the app leaves the splash; the same array is used for the
     * request and for both checks in the callbacks.
     */
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initViews() {
        // askPermissions runs from onNext on the main thread, unless the splash has finished
        // meanwhile. onError is empty, so a failure in this chain leaves the splash without any
        // request.
        Observable.timer(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (!isFinishing())
                            askPermissions();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void initData() {

    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Calling initViews here rather than in onCreate restarts the delayed request on every resume,
     * so coming back from the settings screen asks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void askPermissions() {
        // Code 111 is passed back to both callbacks, which do not look at it.
        EasyPermissions.requestPermissions(this, getString(R.string.no_permissions), 111, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without this forwarding EasyPermissions never calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Hosts a barcode scanner view from the journeyapps library and hands its lifecycle to a
 * CaptureManager, which runs the camera and decoding. onCreate wires the view, lets the manager
 * read its options from the launching intent and any saved state, starts a decode, then hooks up
 * the back button. Pause, resume, destroy and state saving are all forwarded to the manager.
 */
package com.pelledor.alade.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelledor.alade.R;

public class ScanActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {

    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        findViewById(R.id.back_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        barcodeView = findViewById(R.id.dbv_custom);
        barcodeView.setTorchListener(this);
        captureManager = new CaptureManager(this, barcodeView);
        // This must come before decode(), since it applies the intent's scan settings and any
        // restored state.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees each key first; only keys it does not consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

}

/*
 * Hosts a barcode capture screen that CaptureManager drives. onCreated inflates the layout, wraps
 * its DecoratedBarcodeView in a CaptureManager, configures the manager from the launching intent
 * and starts decoding. Every lifecycle, state-saving and permission callback first runs the
 * superclass and then passes on to the manager, which relies on receiving them. The one button
 * toggles the camera torch.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvalin.graybox.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture screen for IntentIntegrator.setCaptureActivity. CaptureManager reads the scan options
 * from the intent, asks for the camera permission and returns the decoded text to the caller.
 */
public class ScanActivity extends BaseActivity {

    /**
     * Set in onCreated; the forwarding callbacks below use it without a null check.
     */
    private CaptureManager mCaptureManager;
    private DecoratedBarcodeView dbv;
    /**
     * Starts false and is flipped only in viewClick after each torch call, so it tracks what this
     * screen last asked for.
     */
    private boolean isTorchOn;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan);
        dbv = $(R.id.dbv);
        mCaptureManager = new CaptureManager(this, dbv);
        // savedInstanceState is null on first start and carries the manager's own saved state
        // after recreation.
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // decode asks for a single result; CaptureManager then hands the decoded text back to the
        // caller and finishes this activity.
        mCaptureManager.decode();
        return false;
    }

    @Override
    protected void initView() {
        $(R.id.button_led).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
    }

    @Override
    public void viewClick(View v) {
        // button_led is the only clickable view: it switches the torch.
        if (isTorchOn) {
            dbv.setTorchOff();
        } else {
            dbv.setTorchOn();
        }
        isTorchOn = !isTorchOn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager starts the camera preview here and stops it in onPause, so these two calls
        // stay paired.
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the manager's state to the bundle that initializeFromIntent receives on recreation.
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager's camera permission request answers here; without this forward a granted
        // permission would not start the preview.
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

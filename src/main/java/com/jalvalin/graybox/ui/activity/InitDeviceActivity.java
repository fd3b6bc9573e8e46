/*
 * Obtains a device identifier on a button press and then opens MainActivity. The serial number is
 * tried first, which needs the read-phone permission. If there is no serial, or the permission is
 * refused or only partly granted, it falls back to the Wi-Fi MAC address, and when that is empty
 * it saves a generated identifier. Permission results come back through PermissionUtils into
 * onPermissionsGranted or onPermissionsDenied, which continue the same chain.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.toolkit.TextTk;

import java.util.List;

/**
 * 获取设备标识
 */
public class InitDeviceActivity extends SplashActivity implements
        PermissionUtils.OnRequestPermissionsResultCallbacks {

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_init_device);
        return false;
    }

    @Override
    protected void initView() {
        $(R.id.bn_get_device_id).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {

    }

    @Override
    public void viewClick(View view) {
        // Without the permission the request is sent and the chain continues in the permission
        // callbacks rather than here.
        if (PermissionUtils.canReadPhone(this)) {
            if (TextTk.hasValue(mSafeManager.getSerial())) {
                initDeviceOk();
            } else {
                initDeviceMac();
            }
        } else {
            PermissionUtils.requestReadPhone(this, 1);
        }
    }

    private void initDeviceMac() {
        if (SafeManager.isWifiEnabled(this)) {
            if (TextTk.hasValue(mSafeManager.getDeviceMac())) {
                initDeviceOk();
            } else { // 无法获得有效Mac地址时, 生成虚假的标识
                mSafeManager.saveFalseDeviceId(); // 生成虚假的标识码
                initDeviceOk();
            }
        } else {
            // Nothing is saved on this path; the user must turn on Wi-Fi and press the button
            // again to retry.
            alertOpenWifi();
        }
    }

    private void initDeviceOk() {
        // Finishing first keeps this screen out of the back stack, so going back from MainActivity
        // does not return here.
        finish();
        go(MainActivity.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms, boolean allGranted) {
        if (allGranted) {
            if (TextTk.hasValue(mSafeManager.getSerial())) {
                initDeviceOk();
            } else {
                initDeviceMac();
            }
        } else {
            // A partial grant is treated like a refusal and goes to the MAC fallback.
            initDeviceMac();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms, boolean allGranted) {
        initDeviceMac();
    }

    private void alertOpenWifi() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.dialog_title)
                .setMessage("获取失败，请开启WIFI，系统将尝试再次获取")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the system Wi-Fi settings; the cancel button only closes the
                        // dialog.
                        ApplicationTk.start(me, new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}

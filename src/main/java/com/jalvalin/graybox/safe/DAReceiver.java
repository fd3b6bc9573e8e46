/*
 * Device admin receiver that logs each broadcast and admin enable or disable event, and reacts on
 * enabling when the app is device owner.
 */
package com.jalvalin.graybox.safe;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.ui.activity.AuthorityActivity;
import com.jalvalin.graybox.ui.activity.BaseActivity;
import com.jalvalin.graybox.ui.activity.DOAlertActivity;

public class DAReceiver extends DeviceAdminReceiver {

    private static final String TAG = "DAReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        LogMgr.i(TAG, "onReceive: " + intent.getAction());
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        LogMgr.i(TAG, "onEnabled: " + intent.getAction());
        // 处理Device Owner身份安装
        if (SafeManager.getInstance().isDeviceOwner() && !GrayBoxManager.isWorkingEnabled()) {
            BaseActivity.startNewTask(context, DOAlertActivity.class);
            Activity authorityActivity = ActivityUtils.getActivity(AuthorityActivity.class);
            if (authorityActivity instanceof AuthorityActivity) {
                ((AuthorityActivity) authorityActivity).selectAdminMode(true);
            }
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        LogMgr.i(TAG, "onDisabled: " + intent.getAction());
    }

}

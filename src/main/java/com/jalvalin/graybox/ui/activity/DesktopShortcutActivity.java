/*
 * A near-invisible launcher for home-screen shortcuts that runs one action and closes. It first
 * checks that SafeManager's base setup has finished, then refreshes the SafeManager singleton and
 * binds it to this activity. The action comes from the launching component's local class name for
 * the FreezeAll and UnfreezeAll entries, and from the "command" extra otherwise. Most commands
 * require a license, and mute or unmute also require device-admin mode. The activity finishes
 * without animation, except on the password path for leaving control mode, where the password
 * dialog's callbacks finish it.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.utils.ToastUtils;

/**
 * 桌面快捷方式入口
 */
public class DesktopShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        // Without base initialisation no SafeManager action runs; the user is told to start the
        // main app and the activity closes.
        if (!SafeManager.getInstance().isBaseInitFinish()) {
            ToastUtils.show(this, "应用未初始化，请运行主程序");
            finish();
            return;
        }
        // The local reference is taken after updateInstance, so the later calls and the password
        // callback use the refreshed instance.
        SafeManager.updateInstance();
        final SafeManager safeManager = SafeManager.getInstance();
        safeManager.initBase(this);
        // The class name relative to the package tells the fixed FreezeAll and UnfreezeAll entry
        // points apart from the generic one that reads extras.
        String className = getLocalClassName();
        Dbg.print("className=" + className);
        Intent intent = getIntent();
        // Only intents without a data URI are dispatched; an intent that carries data goes
        // straight to the finish at the end.
        if (intent != null && intent.getData() == null) {
            if (className.equals("FreezeAll")) { // 桌面快捷方式 - 一键冰封所有
                safeManager.freezeAll(this);
            } else if (className.equals("UnfreezeAll")) { // 桌面快捷方式 - 一键解冻所有
                safeManager.unfreezeAll(this);
            } else {
                String shortcutId = intent.getStringExtra("shortcutId"); // 快捷方式ID
                String command = intent.getStringExtra("command"); // 快捷方式命令
                // Without a command extra nothing runs and the activity just closes.
                if (command != null) {
                    switch (command) {
                        case "enter_control": { // 进入受控模式
                            if (LicenseManager.getInstance().isLicense()) {
                                safeManager.switchControlMode(this, true, true);
                            } else {
                                ToastUtils.show(this, "升级为VIP用户可使用此功能");
                            }
                            break;
                        }
                        case "exit_control": { // 退出受控模式
                            if (LicenseManager.getInstance().isLicense()) {
                                // A password is asked for only when one is set and the config
                                // requires it for leaving control mode; otherwise control mode is
                                // switched off at once.
                                if (KeyguardHelper.getInstance().hasPassword() && Config.passwordForExitControl) {
                                    KeyguardHelper.getInstance().startPasswordAuthentication(this,
                                            new KeyguardHelper.OnPasswordCheckListener() {
                                                @Override
                                                public void onPasswordOk() {
                                                    // Finish happens before the mode switch, so the
                                                    // shortcut activity is already closing when the
                                                    // switch runs.
                                                    finish();
                                                    safeManager.switchControlMode(DesktopShortcutActivity.this, false, true);
                                                }
                                            }, new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Dismissing the dialog without a correct password
                                                    // only closes the activity and leaves control mode
                                                    // on.
                                                    finish();
                                                }
                                            });
                                    // This return skips the shared finish below, so the activity
                                    // stays open behind the password dialog until a callback
                                    // finishes it.
                                    return;
                                } else {
                                    safeManager.switchControlMode(this, false, true);
                                }
                            } else {
                                ToastUtils.show(this, "升级为VIP用户可使用此功能");
                            }
                            break;
                        }
                        case "enable_camera": { // 启用摄像头
                            if (LicenseManager.getInstance().isLicense()) {
                                safeManager.setCameraDisabled(this, false);
                            } else {
                                ToastUtils.show(this, "升级为VIP用户可使用此功能");
                            }
                            break;
                        }
                        case "disable_camera": { // 禁用摄像头
                            if (LicenseManager.getInstance().isLicense()) {
                                safeManager.setCameraDisabled(this, true);
                            } else {
                                ToastUtils.show(this, "升级为VIP用户可使用此功能");
                            }
                            break;
                        }
                        // Same action as the FreezeAll entry point, and likewise needs no license.
                        case "freeze_all": { // 一键冰封所有
                            safeManager.freezeAll(this);
                            break;
                        }
                        case "mute": { // 全局禁音
                            // Admin mode is checked before the license, so a user without admin
                            // mode gets the admin message whatever their license.
                            if (GrayBoxManager.isAdminModeEnabled()) {
                                if (LicenseManager.getInstance().isLicense()) {
                                    safeManager.setGlobalMute(this, true);
                                } else {
                                    ToastUtils.show(this, "升级为VIP用户可使用此功能");
                                }
                            } else {
                                ToastUtils.show(this, "请切换并开启【设备管理员】模式");
                            }
                            break;
                        }
                        case "unmute": { // 取消全局禁音
                            if (GrayBoxManager.isAdminModeEnabled()) {
                                if (LicenseManager.getInstance().isLicense()) {
                                    safeManager.setGlobalMute(this, false);
                                } else {
                                    ToastUtils.show(this, "升级为VIP用户可使用此功能");
                                }
                            } else {
                                ToastUtils.show(this, "请切换并开启【设备管理员】模式");
                            }
                            break;
                        }
                        default: { // 应用类的快捷方式
                            // App shortcuts carry IDs like "package_com.example.app"; removing the
                            // 8-character prefix gives "com.example.app", which is unfrozen and
                            // then launched. IDs without that prefix do nothing.
                            if (shortcutId.startsWith("package_")) {
                                String packageName = shortcutId.substring("package_".length());
                                safeManager.unfreeze(this, packageName);
                                ApplicationTk.start(this, packageName);
                            }
                        }
                    }
                }
            }
        }
        finish();
        // Zero enter and exit animations keep the trampoline from showing a transition.
        overridePendingTransition(0, 0);
    }
}

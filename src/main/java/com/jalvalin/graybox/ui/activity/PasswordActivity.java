/*
 * Lets the user set, change or clear the app password and choose which actions require it,
 * including fingerprint unlock. refresh adjusts the old-password field and heading to whether a
 * password exists, and the OK button runs viewClick, which checks the entries against
 * KeyguardHelper and stores the new password. Each protection switch goes through
 * onCheckedChanged. When a password exists, that method reverts the switch and applies the change
 * through callCheckedChanged only after authentication succeeds. Choices live in static Config
 * fields and are persisted with Config.save under matching keys.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.DialogUtils;

public class PasswordActivity extends GrayBoxActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView tv_set_pwd;
    private EditText et_old_password;
    private EditText et_new_password;
    private EditText et_ok_password;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_password);
        mKeyguardHelper.updateFingerprintConfig(this);
        return false;
    }

    @Override
    protected void initView() {
        et_old_password = $(R.id.et_old_password);
        et_new_password = $(R.id.et_new_password);
        et_ok_password = $(R.id.et_ok_password);
        tv_set_pwd = $(R.id.tv_set_pwd);

        Switch sw_enable_fingerprint = $(R.id.sw_enable_fingerprint);
        // The checked state is set before the listener is attached, so restoring saved values does
        // not trigger onCheckedChanged and its authentication prompt.
        sw_enable_fingerprint.setChecked(Config.enableFingerprint);
        sw_enable_fingerprint.setOnCheckedChangeListener(this);

        Switch sw_password_for_start_self = $(R.id.sw_password_for_start_self);
        Switch sw_password_for_advanced = $(R.id.sw_password_for_advanced);
        Switch sw_password_for_uninstall_self = $(R.id.sw_password_for_uninstall_self);
        Switch sw_password_for_install_apps = $(R.id.sw_password_for_install_apps);
        Switch sw_password_for_exit_control = $(R.id.sw_password_for_exit_control);

        sw_password_for_start_self.setChecked(Config.passwordForStart);
        sw_password_for_advanced.setChecked(Config.passwordForAdvanced);
        sw_password_for_uninstall_self.setChecked(Config.passwordForUninstall);
        sw_password_for_install_apps.setChecked(Config.passwordForInstallApps);
        sw_password_for_exit_control.setChecked(Config.passwordForExitControl);

        sw_password_for_start_self.setOnCheckedChangeListener(this);
        sw_password_for_advanced.setOnCheckedChangeListener(this);
        sw_password_for_uninstall_self.setOnCheckedChangeListener(this);
        sw_password_for_install_apps.setOnCheckedChangeListener(this);
        sw_password_for_exit_control.setOnCheckedChangeListener(this);

        $(R.id.bn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        refresh();
        // When the dialog given this dismiss listener is closed, the activity finishes 300 ms
        // later, so the screen is left once the license prompt goes away.
        LicenseManager.alertLicense(mContext, null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainApp.runDelayTask(300L, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While unlicensed, touches are disabled. This runs on every resume, so the lock follows
        // the current license state.
        setDisableTouch(!mLicenseManager.isLicense());
    }

    /**
     * With a password, the old-password field is shown and the heading reads as an update.
     * Otherwise the field is hidden, since there is nothing to verify.
     */
    private void refresh() {
        if (mKeyguardHelper.hasPassword()) {
            et_old_password.setVisibility(View.VISIBLE);
            tv_set_pwd.setText("更新密码");
        } else {
            et_old_password.setVisibility(View.GONE);
            tv_set_pwd.setText("设置密码");
        }
    }

    @Override
    public void viewClick(View v) {
        if (v.getId() == R.id.bn_ok) {
            String oldPwd = et_old_password.getText().toString();
            String newPwd = et_new_password.getText().toString();
            String okPwd = et_ok_password.getText().toString();
            // Captured before updatePassword so the later branch can tell a first-time password
            // from a change.
            boolean hadPassword = mKeyguardHelper.hasPassword();
            if (mKeyguardHelper.hasPassword()) {
                // The old password is checked only when one exists. A first-time setup goes
                // straight to the match check.
                if (oldPwd.isEmpty()) {
                    showToast("旧密码不能为空");
                    return;
                }
                if (!mKeyguardHelper.checkPassword(oldPwd)) {
                    showToast("旧密码错误");
                    return;
                }
            }
            // An empty new and confirm pair passes this check and clears the password below. For
            // example, old '1234', new '' and confirm '' removes protection.
            if (!newPwd.equals(okPwd)) {
                showToast("两次密码不一致");
                return;
            }
            mKeyguardHelper.updatePassword(newPwd);
            // Clearing the password unlocks the keyguard and turns fingerprint off, because
            // fingerprint use requires a password (see onCheckedChanged). It then stops
            // MainActivity's screen listener if that activity is present.
            if (newPwd.isEmpty()) {
                showToast("密码已取消");
                mKeyguardHelper.setKeyguardLocked(false);

                if (Config.enableFingerprint) {
                    Config.enableFingerprint = false;
                    Config.save("enableFingerprint", false);
                }

                MainActivity mainActivity = (MainActivity) ActivityUtils.getActivity(MainActivity.class);
                if (mainActivity != null) mainActivity.releaseScreenListener();

            } else {
                showToast("密码设置成功");
                // The screen listener is started only when going from no password to one. A plain
                // change leaves the running listener alone.
                if (!hadPassword) {
                    MainActivity mainActivity = (MainActivity) ActivityUtils.getActivity(MainActivity.class);
                    if (mainActivity != null) mainActivity.initScreenListener();
                }
            }
            finish();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // Turning fingerprint on needs both an enrolled fingerprint and an existing password. If
        // either is missing, the switch is set back off and a dialog explains why.
        if (compoundButton.getId() == R.id.sw_enable_fingerprint && isChecked) {
            if (!mKeyguardHelper.canFingerprintAuthenticate(this)) {
                UIUtils.setChecked(compoundButton, false, this);
                DialogUtils.show(this, "设备不支持指纹或未录入指纹，请先录入指纹");
                return;
            }
            if (!mKeyguardHelper.hasPassword()) {
                UIUtils.setChecked(compoundButton, false, this);
                DialogUtils.show(this, "使用指纹前请先设置密码");
                return;
            }
        }
        // With a password, the switch is flipped back with the listener detached, so the revert
        // does not re-enter this method, and the new value is applied only in onPasswordOk.
        // Example: turning the advanced switch on shows it off until authentication succeeds, then
        // it turns on and is saved. Without a password the change applies at once.
        if (mKeyguardHelper.hasPassword()) {
            compoundButton.setOnCheckedChangeListener(null);
            compoundButton.setChecked(!isChecked);
            compoundButton.setOnCheckedChangeListener(this);
            mKeyguardHelper.startAuthentication(this, new KeyguardHelper.OnPasswordCheckListener() {
                @Override
                public void onPasswordOk() {
                    callCheckedChanged(compoundButton, isChecked, true);
                }
            });
        } else {
            callCheckedChanged(compoundButton, isChecked, false);
        }
    }

    /**
     * Applies a switch change to its Config field and persists it under a key of the same name.
     * With resetSwitch, the switch is first set to isChecked with the listener detached, which
     * restores the value reverted in onCheckedChanged without calling it again.
     */
    @SuppressWarnings("ConstantConditions")
    public void callCheckedChanged(CompoundButton compoundButton, boolean isChecked, boolean resetSwitch) {
        if (resetSwitch) {
            compoundButton.setOnCheckedChangeListener(null);
            compoundButton.setChecked(isChecked);
            compoundButton.setOnCheckedChangeListener(this);
        }
        switch (compoundButton.getId()) {
            case R.id.sw_enable_fingerprint: {
                Config.enableFingerprint = isChecked;
                Config.save("enableFingerprint", isChecked);
                break;
            }
            case R.id.sw_password_for_start_self: {
                Config.passwordForStart = isChecked;
                Config.save("passwordForStart", isChecked);
                break;
            }
            case R.id.sw_password_for_advanced: {
                Config.passwordForAdvanced = isChecked;
                Config.save("passwordForAdvanced", isChecked);
                break;
            }
            case R.id.sw_password_for_uninstall_self: {
                Config.passwordForUninstall = isChecked;
                Config.save("passwordForUninstall", isChecked);

                // The device-admin notice is shown once. The flag is stored before the dialog, so
                // later toggles in either direction skip it.
                boolean alertUninstallPasswordOn = Config.getBoolean("alert_uninstall_password_on", false);
                if (!alertUninstallPasswordOn) {
                    Config.put("alert_uninstall_password_on", true);
                    DialogUtils.show(me, "仅【设备管理员】模式支持【防卸载】功能");
                }
                break;
            }
            case R.id.sw_password_for_install_apps: {
                Config.passwordForInstallApps = isChecked;
                Config.save("passwordForInstallApps", isChecked);
                break;
            }
            case R.id.sw_password_for_exit_control: {
                Config.passwordForExitControl = isChecked;
                Config.save("passwordForExitControl", isChecked);
                break;
            }
        }
    }

}

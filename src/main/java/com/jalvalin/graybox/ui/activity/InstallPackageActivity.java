/*
 * Installs an APK passed in as the intent's data URI. It first makes sure it has storage access,
 * either through the all-files-access screen or through the runtime storage permission. It then
 * turns the URI into a file path, parses the package and shows its icon, name and version. On
 * pressing install it may ask for a password, lifts an install-apps restriction for the duration,
 * installs through SafeManager and restores the restriction. On success the install button becomes
 * an "open" button. mUri, mApkFile and mPackageInfo carry state across the permission callbacks,
 * onActivityResult and the clicks.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.OnPackageInstallListener;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 安装传入的 APK 包
 */
public class InstallPackageActivity extends SplashActivity implements
        PermissionUtils.OnRequestPermissionsResultCallbacks {

    private final static String TAG = "InstallPackageActivity";
    /**
     * Matched in onActivityResult after the all-files-access screen returns, while
     * REQUEST_PERMISSION_STORAGE is matched in the runtime permission callback.
     */
    private final static int REQUEST_ACCESS_FILE = 1; // 请求读取储存卡权限
    private final static int REQUEST_PERMISSION_STORAGE = 1000;

    /**
     * Kept so init can run again once a permission result arrives.
     */
    private Uri mUri = null;
    private File mApkFile;
    private PackageInfo mPackageInfo;

    private boolean isMdmInstallReceiver = false;

    private TextView tv_status;
    private Button bn_install;
    private Button bn_finish;
    private ImageView iv_icon;
    private TextView tv_name;
    private TextView tv_version;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        // 应用未初始化时禁止安装APK
        if (!mSafeManager.isBaseInitFinish()) {
            // The alert's dismiss listener finishes the activity, so no layout is set up on this
            // path.
            alertInfo("应用未初始化，请启动主程序");
            return true;
        }
        SafeManager.updateInstance();
        // The field itself is reassigned, so every later call, including the install callback,
        // uses the refreshed instance. The keyguard helper must be initialised before onClick
        // queries it.
        mSafeManager = SafeManager.getInstance();
        mSafeManager.initBase(this);
        mKeyguardHelper.init(this);
        setContentView(R.layout.activity_install_package);
        tv_status = $(R.id.tv_status);
        bn_install = $(R.id.bn_install);
        bn_finish = $(R.id.bn_finish);
        iv_icon = $(R.id.iv_icon);
        tv_name = $(R.id.tv_name);
        tv_version = $(R.id.tv_version);
        // The install button stays hidden until the APK parses, so a click cannot reach
        // startInstall with unparsed data.
        bn_install.setVisibility(View.GONE);
        bn_finish.setVisibility(View.GONE);
        bn_install.setOnClickListener(this);
        bn_finish.setOnClickListener(this);
        // 获取传入的Intent
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                mUri = uri;
                // Exactly one branch runs: parse now if access is already granted, open the
                // all-files-access screen, or request the runtime storage permission; the last two
                // continue asynchronously.
                if (PermissionUtils.canAllStorage(this)) {
                    init(mUri);
                } else if (PermissionUtils.shouldLegacyStorage()) {
                    PermissionUtils.requestManageAllFileAccess(this, REQUEST_ACCESS_FILE);
                } else {
                    PermissionUtils.requestStorage(this, REQUEST_PERMISSION_STORAGE);
                }
                return false;
            }
        }
        // Without a data URI there is nothing to install, so the activity closes.
        finish();
        return true;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Context context) {

    }

    @Override
    public void viewClick(View view) {

    }

    private boolean init(Uri uri) {
        String path = FileUtils.getPath(this, uri);
        // A path that is null or empty shows an error alert, and dismissing it closes the
        // activity.
        if (path == null || path.isEmpty()) {
            alertInfo("文件解析错误");
            return true;
        }
        initAppInfo(new File(path));
        return false;
    }

    private void initAppInfo(File apkFile) {
        mApkFile = apkFile;
        mPackageInfo = AppManager.getApkFileInfo(apkFile.getAbsolutePath());
        // On parse failure the status shows the path in red and the install button stays hidden.
        if (mPackageInfo == null || mPackageInfo.applicationInfo == null) {
            tv_status.setText("无法解析应用：\n" + apkFile.getAbsolutePath());
            tv_status.setTextColor(Color.RED);
            return;
        }
        // 指定APK路径, 以便读取未安装应用的名称和图标
        mPackageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
        mPackageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
        // Icon and label are read from the sourceDir set just above, not from an installed copy.
        Drawable icon = mPackageInfo.applicationInfo.loadIcon(getPackageManager());
        CharSequence name = mPackageInfo.applicationInfo.loadLabel(getPackageManager());
        iv_icon.setImageDrawable(icon);
        tv_name.setText(name);
        tv_version.setText(mPackageInfo.versionName);
        tv_status.setText(null);
        bn_install.setVisibility(View.VISIBLE);
    }

    private void alertInfo(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).create();
        // The dialog cannot be cancelled, so only the OK button dismisses it, and its dismiss
        // listener finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads the MediaStore DATA column for the URI. It returns null when the cursor is null or has
     * no columns, or when the query throws, and the finally block always closes a non-null cursor.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            Log.i(TAG, "getRealPathFromUri: " + contentUri);
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || cursor.getColumnCount()<=0) {
                Log.w(TAG, "getRealPathFromUri: invalid cursor=" + cursor + ", contentUri=" + contentUri);
                return null;
            }
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String value = cursor.getString(column_index);
            Log.i(TAG, "getRealPathFromUri: column_index=" + column_index + ", path=" + value);
            return value;
        } catch (Exception e) {
            Log.e(TAG, "getRealPathFromUri failed: " + e + ", contentUri=" + contentUri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bn_install:
                // Guards against a click before any file has been taken from the URI.
                if (mApkFile == null) {
                    return;
                }
                // When a password is required, installation starts only from onPasswordOk; a
                // failed or cancelled check installs nothing.
                if (mKeyguardHelper.canInstallAppsKeyguard()) { // 安装时验证密码
                    mKeyguardHelper.startAuthentication(this, new KeyguardHelper.OnPasswordCheckListener() {
                        @Override
                        public void onPasswordOk() {
                            startInstall();
                        }
                    });
                } else {
                    startInstall();
                }
                break;
            case R.id.bn_finish:
                finish();
                break;
        }
    }

    private void startInstall() {
        // 系统安装程序禁止安装应用时, 打开安装权限后再开始安装, 安装完成后恢复
        final boolean isDisableInstallApp = mSafeManager.hasUserRestrictions(UserManager.DISALLOW_INSTALL_APPS);
        // The restriction is lifted unconditionally, and the flag captured above decides whether
        // it is put back after the install.
        mSafeManager.disableInstallApps(false);
        bn_install.setVisibility(View.GONE);
        tv_status.setText("正在安装应用...");
        tv_status.setTextColor(ContextCompat.getColor(this, R.color.text_normal));
        mSafeManager.installPackage(mApkFile.getAbsolutePath(), null, null, null, new OnPackageInstallListener() {
            @Override
            public void onPackageInstalled(String packageName, int returnCode) {
                // The restriction is restored before the result is checked, so it comes back after
                // success and after failure alike.
                if (isDisableInstallApp) { // 恢复安装权限
                    mSafeManager.disableInstallApps(true);
                }
                // A returnCode of 0 means success; any other value shows the failure text in red.
                if (returnCode == 0) {
                    tv_status.setText("安装成功");
                    bn_install.setText("打开");
                    bn_install.setVisibility(View.VISIBLE);
                    // A new listener replaces the activity's own onClick, so the same button now
                    // launches the installed package and closes the screen.
                    bn_install.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ApplicationTk.start(me, mPackageInfo.packageName);
                            finish();
                        }
                    });
                    return;
                }
                tv_status.setText("安装失败");
                tv_status.setTextColor(Color.RED);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms, boolean allGranted) {
        if (allGranted) {
            // Only the runtime storage request starts parsing; other request codes are ignored
            // even when fully granted.
            if (requestCode == REQUEST_PERMISSION_STORAGE) {
                init(mUri);
            }
        } else {
            // A partial grant opens the app settings screen and closes this one, so the user must
            // grant access there and share the file again.
            PermissionUtils.goAppSettings(this);
            finish();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms, boolean allGranted) {
        PermissionUtils.goAppSettings(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On returning from the all-files-access screen, access is checked again because the
        // result code alone does not show whether it was granted.
        if (requestCode == REQUEST_ACCESS_FILE) {
            if (PermissionUtils.canLegacyStorage()) {
                init(mUri);
            } else {
                finish();
            }
        }
    }
}

/*
 * Lets the user choose how the app gets its privileges: a shell mode (root, Shizuku or an
 * adb-started shell), device-owner admin mode, or both. It then saves that choice and restarts
 * into the main app. viewClick handles every click, including those on the four hidden activation
 * buttons, which the admin-mode chooser dialog reaches through performClick. Root and Shizuku
 * activation run the generated dpm commands on a background thread, poll or retry until
 * device-owner state changes, then return to the UI thread to tick the admin checkbox. Storage and
 * Shizuku permission results come back through the PermissionUtils callbacks, onActivityResult and
 * a one-shot Shizuku listener, and each resumes the step that asked for them.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.safe.AdbShellClient;
import com.jalvalin.graybox.safe.AdbShellManager;
import com.jalvalin.graybox.safe.DpmManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.OnShellServiceListener;
import com.jalvalin.graybox.safe.RootHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.OpenDpmDialog;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.utils.IOUtils;
import com.jalvalin.graybox.utils.ShellUtils;
import com.jalvalin.graybox.widget.CustomLinearLayout;
import com.jalvalin.graybox.widget.GeneralButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import rikka.shizuku.Shizuku;

/**
 * 授权Activity
 */
public class AuthorityActivity extends SplashActivity implements PermissionUtils.OnRequestPermissionsResultCallbacks,
        CompoundButton.OnCheckedChangeListener {
    /**
     * These four activation buttons are hidden in initView. The admin-mode chooser dialog triggers
     * them by performClick, so their click handling stays in viewClick.
     */
    private GeneralButton bn_admin_tool;// 获取设备管理员激活工具bat
    private GeneralButton bn_admin_adb;
    private GeneralButton bn_admin_root;
    private GeneralButton bn_admin_script;
    /**
     * Only selectShellMode keeps these three exclusive, by unchecking all of them before checking
     * one. The OK handler reads which one is checked to pick working mode 1, 2 or 3.
     */
    private RadioButton rb_mode_root;
    private RadioButton rb_mode_shizuku;
    private RadioButton rb_mode_adb;
    /**
     * Checking cb_shell_mode enables the three radio buttons through onCheckedChanged.
     * cb_admin_mode is ticked only after device owner is confirmed, or when the user ticks it
     * directly.
     */
    private CheckBox cb_shell_mode;
    private CheckBox cb_admin_mode;

    private TextView tv_alert_admin;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setStatusBarColorResource(R.color.main_normal);
        setContentView(R.layout.activity_authority);
        return false;
    }

    @Override
    protected void initView() {
        // Every button and row bound here uses this activity as its listener, so all clicks go to
        // viewClick and are told apart by view id.
        bn_admin_tool = $(R.id.bn_admin_tool);
        bn_admin_tool.setOnClickListener(this);
        bn_admin_adb = $(R.id.bn_admin_adb);
        bn_admin_adb.setOnClickListener(this);
        bn_admin_root = $(R.id.bn_admin_root);
        bn_admin_root.setOnClickListener(this);
        bn_admin_script = $(R.id.bn_admin_script);
        bn_admin_script.setOnClickListener(this);

        // 隐藏激活按钮，由激活对话框触发点击
        bn_admin_tool.setVisibility(View.GONE);
        bn_admin_adb.setVisibility(View.GONE);
        bn_admin_root.setVisibility(View.GONE);
        bn_admin_script.setVisibility(View.GONE);

        rb_mode_root = $(R.id.rb_mode_root);
        rb_mode_shizuku = $(R.id.rb_mode_shizuku);
        rb_mode_adb = $(R.id.rb_mode_adb);
        cb_shell_mode = $(R.id.cb_shell_mode);
        cb_admin_mode = $(R.id.cb_admin_mode);
        CustomLinearLayout vg_shell_mode = $(R.id.vg_shell_mode);
        CustomLinearLayout vg_admin_mode = $(R.id.vg_admin_mode);

        CustomLinearLayout vg_mode_root = $(R.id.vg_mode_root);
        CustomLinearLayout vg_mode_shizuku = $(R.id.vg_mode_shizuku);
        CustomLinearLayout vg_mode_adb = $(R.id.vg_mode_adb);
        // The clickable targets are the row containers, not the radio buttons or checkboxes inside
        // them. That is why viewClick switches on the vg_ ids for mode selection.
        vg_mode_root.setHookChild(true);
        vg_mode_shizuku.setHookChild(true);
        vg_mode_adb.setHookChild(true);
        vg_shell_mode.setHookChild(true);
        vg_admin_mode.setHookChild(true);
        vg_mode_root.setOnClickListener(this);
        vg_mode_shizuku.setOnClickListener(this);
        vg_mode_adb.setOnClickListener(this);
        vg_shell_mode.setOnClickListener(this);
        vg_admin_mode.setOnClickListener(this);

        // Initial state is set before the checkbox listeners are attached, so these first values
        // do not pass through onCheckedChanged. The radio buttons start disabled until the shell
        // checkbox is checked.
        updateShellState(false);
        selectAdminMode(mSafeManager.isDeviceOwner());

        cb_shell_mode.setOnCheckedChangeListener(this);
        cb_admin_mode.setOnCheckedChangeListener(this);
        $(R.id.bn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
        // Shown on each creation until the user agrees. Positive stores is_agree and closes the
        // dialog. Neutral opens the privacy page without dismissing it. Any other button closes
        // the dialog and finishes the activity.
        if (!Config.getBoolean("is_agree", false)) {
            GrayBoxManager.showPrivacyDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Config.put("is_agree", true);
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        go(PrivacyActivity.class);
                    } else {
                        dialog.dismiss();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Activation from a computer over adb happens outside the app, so device-owner state is
        // checked again on each resume. This path only ticks the box and never unticks it.
        if (mSafeManager.isDeviceOwner()) {
            selectAdminMode(true);
        }
    }

    @Override
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.bn_admin_tool:
                // Extracting to Download needs storage access. Without it, all-files access is
                // requested and the result returns through onActivityResult, or the runtime
                // storage permission is requested and the result returns through
                // onPermissionsGranted. Sharing writes into the app-specific directory and skips
                // the check.
                DpmManager.exportSetDpmSH(me);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title)
                        .setMessage("将提取激活工具到以下路径：内部存储/Download/灰匣激活器.zip\n\n" +
                                "使用步骤：将激活器压缩包发送到电脑，并把设备连接电脑开启USB调试，" +
                                "然后【以管理员身份】运行压缩包中的【灰匣命令激活器.bat】或者【灰匣激活器.exe】" +
                                "。优先推荐使用命令激活器。")
                        .setPositiveButton(R.string.extract, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (PermissionUtils.canAllStorage(me)) {
                                    extractTools(false);
                                } else {
                                    Dbg.print("没有存储权限，去申请");
                                    if (PermissionUtils.shouldLegacyStorage()) {
                                        PermissionUtils.requestManageAllFileAccess(me,REQUEST_ACCESS_FILE_EXTRACT_TOOLS);
                                    } else {
                                        PermissionUtils.requestStorage(me, REQUEST_EXTRACT_TOOLS);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                extractTools(true);
                            }
                        })
                        .create().show();
                break;
            case R.id.bn_admin_adb:
                showAdbHelper(this);
                break;
            case R.id.bn_admin_root:
                // The root check is asynchronous. When granted, the account list from dumpsys
                // account is parsed into dpm commands, and each command runs as root on a worker
                // thread so the UI thread is not blocked.
                RootHelper.getRootState(new RootHelper.OnRootStateListener() {
                    @Override
                    public void onRootState(boolean isRoot) {
                        if (isRoot) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    for (String cmd : DpmManager.makeSetDpmCommands(DpmManager.parseAccountApps(RootHelper.exec("dumpsys account")))) {
                                        RootHelper.exec(cmd);
                                        // The do-while sleeps at least once and at most 20 times,
                                        // about 20 seconds in total. It stops early as soon as
                                        // isDeviceOwner turns true; if that happens after 3
                                        // seconds, the loop exits with retry at 3.
                                        if (cmd.startsWith("dpm")) {// 此为激活命令，限制合理延迟
                                            int retry = 0;
                                            do {
                                                retry++;
                                                try {
                                                    sleep(1000);
                                                } catch (InterruptedException ignored) {
                                                }
                                            } while (retry < 20 && !mSafeManager.isDeviceOwner());
                                        }
                                    }
                                    // The outcome is checked again on the UI thread because
                                    // selectAdminMode and the dialog touch views. Success is
                                    // judged only from isDeviceOwner, not from command output.
                                    MainApp.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSafeManager.isDeviceOwner()) {
                                                selectAdminMode(true);
                                            } else {
                                                DialogUtils.show(me, "开启【设备管理员】失败");
                                            }
                                        }
                                    });
                                }
                            }.start();
                        } else {
                            DialogUtils.show(me, "设备未Root或未得到Root授权");
                        }
                    }
                });
                break;
            case R.id.bn_admin_script:
                DpmManager.exportSetDpmSH(me);
                GrayBoxManager.showSetDpmScriptHelp(me);
                break;
            case R.id.bn_ok:
                // Mode codes: 1 is root, 2 is Shizuku, 3 is adb, and 0, set below, is admin only.
                // The assert helpers return true when the mode is not ready; they have already
                // shown guidance, so the handler just stops.
                if (cb_shell_mode.isChecked()) {
                    int mode;
                    if (rb_mode_root.isChecked()) {
                        if (GrayBoxManager.isRootDevice()) {
                            mode = 1;
                        } else {
                            DialogUtils.show(me, "设备未Root或未得到Root授权");
                            return;
                        }
                    } else if (rb_mode_shizuku.isChecked()) {
                        if (assertShizukuMode()) return;
                        mode = 2;
                    } else if (rb_mode_adb.isChecked()) {
                        if (assertAdbMode()) return;
                        mode = 3;
                    } else {
                        DialogUtils.show(me, "请选择Shell模式");
                        return;
                    }

                    // A device that is already owner must keep admin mode. If the box is unticked,
                    // it is ticked automatically and this click is abandoned, so the user has to
                    // press OK again to save.
                    if (cb_admin_mode.isChecked()) {
                        if (!mSafeManager.isDeviceOwner()) {
                            DialogUtils.show(me, "请根据提示激活【设备管理员】");
                            return;
                        }
                    } else if (mSafeManager.isDeviceOwner()) {
                        selectAdminMode(true);
                        DialogUtils.show(me, "灰匣提示", "检测到设备管理员已激活，已自动选择【设备管理员】模式，如不需要该模式请取消");
                        return;
                    }

                    // Saved only after every check passes. For example, shell checked with root
                    // chosen and admin unchecked on a non-owner device saves mode 1 with admin
                    // disabled.
                    GrayBoxManager.setWorkingMode(mode);
                    GrayBoxManager.setAdminModeEnabled(cb_admin_mode.isChecked());
                    goMain();
                } else if (cb_admin_mode.isChecked()) {
                    if (mSafeManager.isDeviceOwner()) {
                        GrayBoxManager.setWorkingMode(0);
                        GrayBoxManager.setAdminModeEnabled(true);
                        goMain();
                    } else {
                        DialogUtils.show(me, "请根据提示激活设备管理员");
                    }
                } else {
                    DialogUtils.show(me, "请至少选择一种模式");
                }
                break;
            case R.id.vg_mode_root:
                // Mode rows do nothing while the shell checkbox is unchecked, so a mode cannot be
                // chosen while the radio buttons are disabled.
                if (!cb_shell_mode.isChecked()) return;
                RootHelper.getRootState(new RootHelper.OnRootStateListener() {
                    @Override
                    public void onRootState(boolean isRoot) {
                        if (isRoot) {
                            selectShellMode(rb_mode_root);
                        } else {
                            DialogUtils.show(me, "设备未Root或未得到Root授权");
                        }
                    }
                });
                break;
            case R.id.vg_mode_shizuku:
                if (!cb_shell_mode.isChecked()) return;
                // Checks run in order: installed, package fully enabled, permission granted, then
                // service reachable in checkShizukuServiceState. Each failed step shows its own
                // dialog instead of selecting the mode.
                if (GrayBoxManager.isShizukuInstalled()) {
                    if (GrayBoxManager.isPackageFullEnabled("moe.shizuku.privileged.api")) {
                        if (GrayBoxManager.hasShizukuPermission()) {
                            checkShizukuServiceState();
                        } else {
                            // v11 之前的版本不支持动态申请，只能手动到 App 开启
                            if (Shizuku.isPreV11()) {
                                DialogUtils.show(me, "当前Shizuku版本不支持动态申请，请手动到 Shizuku App 开启");
                            } else {
                                //监听结果
                                Shizuku.addRequestPermissionResultListener(onRequestPermissionResultListener);
                                // The listener is registered before the request so the result
                                // cannot be missed. If requestPermission returns false, the user
                                // is sent to the Shizuku app instead.
                                if (!ShizukuManager.requestPermission(REQUEST_SHIZUKU)) {
                                    GrayBoxManager.showOpenShizukuDialog(me);
                                }
                            }
                        }
                    } else {
                        DialogUtils.show(me, "Shizuku App 已经禁用");
                    }
                } else {
                    GrayBoxManager.showDownloadShizukuDialog(me);
                }
                break;
            case R.id.vg_mode_adb:
                if (!cb_shell_mode.isChecked()) return;
                // assertAdbMode returns false only when the adb shell server answered, so the mode
                // is selected only when it is reachable.
                if (!assertAdbMode()) {
                    selectShellMode(rb_mode_adb);
                }
                break;
            case R.id.vg_shell_mode:
                // Toggling the checkbox fires onCheckedChanged, which enables or disables the
                // radio buttons. Their checked state is kept while disabled.
                cb_shell_mode.setChecked(!cb_shell_mode.isChecked());
                break;
            case R.id.vg_admin_mode:
                // Four cases. Unchecked and owner: tick. Unchecked and not owner: open the
                // activation chooser. Checked and owner: confirm revoking device owner. Checked
                // and not owner: just untick.
                if (!cb_admin_mode.isChecked()) {
                    if (mSafeManager.isDeviceOwner()) {
                        cb_admin_mode.setChecked(true);
                    } else {
                        new OpenDpmDialog(this).setOnItemClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rb_admin_tool:
                                        bn_admin_tool.performClick();
                                        break;
                                    case R.id.rb_admin_adb:
                                        bn_admin_adb.performClick();
                                        break;
                                    case R.id.rb_admin_root:
                                        bn_admin_root.performClick();
                                        break;
                                    case R.id.rb_admin_script:
                                        bn_admin_script.performClick();
                                        break;
                                    case R.id.rb_admin_shizuku:
                                        // Shizuku activation has no hidden button, so it is called
                                        // directly.
                                        serverSetDpm();
                                        break;
                                }
                            }
                        }).show();
                    }
                } else {
                    if (mSafeManager.isDeviceOwner()) {
                        alertCancelDeviceAdmin();
                    } else {
                        cb_admin_mode.setChecked(false);
                    }
                }
                break;
        }
    }

    /**
     * Needs Shizuku to be fully ready first. It binds a Shizuku shell service, and only after a
     * successful bind does it run the same account-derived dpm commands on a worker thread while a
     * progress indicator is shown.
     */
    private void serverSetDpm() {
        if (assertShizukuMode()) return;

        final ShizukuManager manager = new ShizukuManager(this);
        manager.setOnShellServiceListener(new OnShellServiceListener() {
            @Override
            public void onShellInitialize(SafeManager safeManager, boolean bindSuccess) {
                if (bindSuccess) {
                    progressStart();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            for (String cmd : DpmManager.makeSetDpmCommands(DpmManager.parseAccountApps(manager.exec("dumpsys account")))) {
                                // For dpm commands, execution repeats once a second until the
                                // output starts with Success, with up to 20 attempts. A null
                                // result counts as a failure and triggers another attempt.
                                if (cmd.startsWith("dpm")) {// 此为激活命令，限制合理延迟
                                    int retry = 0;
                                    String result;
                                    do {
                                        retry++;
                                        try {
                                            sleep(1000);
                                        } catch (InterruptedException ignored) {
                                        }
                                        result = manager.exec(cmd);
                                    } while (retry < 20 && (result == null || !result.trim().startsWith("Success")));
                                }
                                manager.exec(cmd);
                            }
                            // The manager is released on the UI thread only after all commands
                            // finish. Success is read from mSafeManager rather than from the shell
                            // output.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressEnd();
                                    manager.releaseManager();
                                    if (!mSafeManager.isDeviceOwner()) {
                                        DialogUtils.show(me, "激活【设备管理员】失败");
                                    } else {
                                        selectAdminMode(true);
                                    }
                                }
                            });
                        }
                    }.start();
                } else {
                    DialogUtils.show(me, "Shizuku 服务绑定失败");
                }
            }
        });
        manager.initShellService(this);
    }

    /**
     * Returns false only when Shizuku is installed, fully enabled, permitted and its binder
     * answers a ping. Every other branch shows guidance or starts a permission request and returns
     * true, so true means the caller should stop.
     */
    private boolean assertShizukuMode() {
        if (GrayBoxManager.isShizukuInstalled()) {
            if (GrayBoxManager.isPackageFullEnabled("moe.shizuku.privileged.api")) {
                if (GrayBoxManager.hasShizukuPermission()) {
                    if (ShizukuManager.isPingBinder()) {
                        return false;
                    }
                    GrayBoxManager.showOpenShizukuDialog(me);
                } else {
                    // v11 之前的版本不支持动态申请，只能手动到 App 开启
                    if (Shizuku.isPreV11()) {
                        DialogUtils.show(me, "当前Shizuku版本不支持动态申请，请手动到 Shizuku App 开启");
                    } else {
                        //监听结果
                        Shizuku.addRequestPermissionResultListener(onRequestPermissionResultListener);
                        if (!ShizukuManager.requestPermission(REQUEST_SHIZUKU)) {
                            GrayBoxManager.showOpenShizukuDialog(me);
                        }
                    }
                }
            } else {
                DialogUtils.show(me, "Shizuku App 已经禁用");
            }
        } else {
            GrayBoxManager.showDownloadShizukuDialog(me);
        }
        return true;
    }

    /**
     * Reuses the start script if it was already created, otherwise exports it. It then sends code
     * 201 to the adb shell client and treats a reply with status 202 as proof that the shell
     * server is running.
     */
    private boolean assertAdbMode() {
        // 先检查生成shell脚本
        if (AdbShellManager.isShFileCreated(this) || AdbShellManager.exportShFile(this)) {
            ShellCmd result = AdbShellClient.getInstance().sendAsCmd(ShellCmd.makeCode(201));
            if (result != null && result.status == 202) {
                return false;
            }
            // A null reply or any other status means the server is not running, so the dialog
            // explains how to start the script from a computer and offers to copy or share the
            // command. Both failure paths return true.
            new AlertDialog.Builder(me)
                    .setTitle("Adb模式")
                    .setMessage("1.首先用数据线连接电脑，并开启设备USB调试，并确认Adb已连接" +
                            "（在cmd窗口输入adb devices，成功将列出设备信息）\n" +
                            "2.在cmd中输入以下adb命令：" + "adb shell sh /sdcard/Android/data/com.jalvalin.graybox/files/start.sh")
                    .setPositiveButton(R.string.copy_command, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShellUtils.copyToClipboard(me, "adb shell sh /sdcard/Android/data/com.jalvalin.graybox/files/start.sh");
                        }
                    }).setNeutralButton(R.string.share_command, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShellUtils.shareText(me, "adb shell sh /sdcard/Android/data/com.jalvalin.graybox/files/start.sh");
                        }
                    }).create().show();
            return true;
        } else {
            DialogUtils.show(me, "生成SH命令文件失败");
        }
        return true;
    }

    /**
     * Copies the bundled tools.zip asset byte for byte. share=true writes into the app-specific
     * external files directory and opens a share sheet; share=false writes to Download and shows a
     * toast.
     */
    private void extractTools(boolean share) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Dbg.print("extractTools", share);
            is = getAssets().open("tools.zip");
            final File file;
            if (share) {
                String filePath = "/sdcard/Android/data/" + getPackageName() + "/files";
                file = new File(filePath, "灰匣激活器.zip");
            } else {
                file = new File("/sdcard/Download/", "灰匣激活器.zip");
            }
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            fos = new FileOutputStream(file);
            // Copies in chunks of up to 100 KB. A 250 KB asset read in full chunks gives writes of
            // 102400, 102400 and 51200 bytes before read returns -1.
            byte[] buffer = new byte[100 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                fos.flush();
            }
            if (share) {
                ShellUtils.shareFile(this, file);
            } else {
                showToast("提取成功");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            showToast("提取失败");
        } finally {
            IOUtils.close(fos);
            IOUtils.close(is);
        }
    }

    /**
     * The dialog shows the exact adb command that makes this app's admin component the device
     * owner. Copy opens a second dialog that offers copy or share of the same text.
     */
    public void showAdbHelper(Activity context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_adb_help, null);
        TextView tv_cmd = view.findViewById(R.id.tv_open_do_cmd);
        view.findViewById(R.id.bn_open_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenUsbHelper();
            }
        });
        // flattenToShortString gives package/class, and shortens the class to a leading dot when
        // it sits inside the package.
        final String cmd = "adb shell dpm set-device-owner " + SafeManager.getInstance().getAdmin().flattenToShortString();
        tv_cmd.setText(cmd);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.copy_command, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(context)
                        .setMessage(cmd)
                        .setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface subDialog, int subWhich) {
                                ShellUtils.copyToClipboard(context, cmd);
                            }
                        })
                        .setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface subDialog, int subWhich) {
                                ShellUtils.shareText(context, cmd);
                            }
                        }).create().show();
            }
        });
        builder.create().show();
    }

    private void showOpenUsbHelper() {
        new AlertDialog.Builder(this)
                .setMessage("1.打开系统设置，找到【关于（手机/平板）】菜单并点击\n" +
                        "2.找到【版本号】并连续点击数次，直到系统提示已开启【开发（者/人员）选项】\n" +
                        "3.返回主菜单，点击【系统（和更新）】，然后找到【开发者选项】，或者搜索【开发】\n" +
                        "4.点击开启【开发者选项】右侧的开关，然后下拉找到【USB调试】，并打开右侧开关\n" +
                        "5.如果是【华为】或【荣耀】的设备，从【USB调试】菜单往下找到【选择USB配置】并点击，" +
                        "选择【音频来源】，如果是其它的设备，选择【MTP（文件传输/多媒体传输）】")
                .setPositiveButton(R.string.ok,null)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // PermissionUtils passes the result on to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Dbg.print("onRequestPermissionsResult", requestCode);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms, boolean isAll) {
        Dbg.print("onPermissionsGranted", requestCode, isAll);
        // Only the extract and share codes are handled; the share code passes share=true. A
        // partial grant, isAll false, sends the user to app settings instead of extracting.
        switch (requestCode) {
            case REQUEST_EXTRACT_TOOLS:
            case REQUEST_SHARE_TOOLS:
                if (isAll) {
                    extractTools(requestCode == REQUEST_SHARE_TOOLS);
                } else {
                    PermissionUtils.goAppSettings(this);
                }
                break;

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms,
                                    boolean doNotAskAgain) {
        // Any denial, whatever the request code or doNotAskAgain, opens app settings.
        Dbg.print("onPermissionsDenied", requestCode, doNotAskAgain);
        PermissionUtils.goAppSettings(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the shell checkbox has a side effect here. Changes to the admin checkbox are
        // handled by the row click logic in viewClick.
        switch (buttonView.getId()) {
            case R.id.cb_shell_mode:
                updateShellState(isChecked);
                break;
        }
    }

    /**
     * If base features are still disabled, it warns before revoking, because without device owner
     * they may not be restorable. Restore-then-cancel stops calling setUserRestrictions after the
     * first failure and cancels only if every restore succeeded.
     */
    private void requestCancelDeviceOwner() {
        final SafeManager sm = SafeManager.getInstance();
        final List<SafeSwitch> safeSwitchList = sm.getDisabledBaseSwitches();
        if (CollectionTk.has(safeSwitchList)) {
            StringBuilder sb = new StringBuilder();
            sb.append("检测到以下功能处于禁止状态，取消【设备管理员】可能导致功能无法恢复，建议先恢复这些功能：\n\n");
            for (SafeSwitch item : safeSwitchList) {
                sb.append("【").append(item.name).append("】").append("\n");
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(sb)
                    .setPositiveButton("恢复并取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean isSuccess = true;
                            // Example with three switches where the second restore fails: the
                            // third is not attempted, the restore-failure toast is shown and
                            // device owner is kept.
                            for (SafeSwitch item : safeSwitchList) {
                                if (isSuccess) {
                                    isSuccess = sm.setUserRestrictions(item.id, false);
                                } else {
                                    isSuccess = false;
                                }
                            }
                            if (isSuccess) {
                                cancelDeviceOwner();
                            } else {
                                showToast(R.string.restore_failure);
                            }
                        }
                    }).setNegativeButton("直接取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDeviceOwner();
                        }
                    }).create().show();
        } else {
            cancelDeviceOwner();
        }
    }

    /**
     * A confirmation step placed before requestCancelDeviceOwner, since revoking can only be
     * undone from a computer or with root.
     */
    private void alertCancelDeviceAdmin() {
        new AlertDialog.Builder(this)
                .setTitle("您将停用设备管理员")
                .setMessage("此操作不可逆，一旦取消，需要连接电脑才能再次激活，Root设备可直接激活。")
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCancelDeviceOwner();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void cancelDeviceOwner() {
        // Self protection is turned off before device owner is dropped. The state is then read
        // again, so the checkbox is cleared only when revoking really worked.
        mSafeManager.enableSelfProtection(false);
        mSafeManager.setDeviceOwner(false);
        if (mSafeManager.isDeviceOwner()) {
            DialogUtils.show(me, "停用失败");
        } else {
            selectAdminMode(false);
        }
    }

    /**
     * A one-shot listener: it removes itself on the first result. When permission is granted, it
     * still checks that the service is reachable before selecting the Shizuku mode.
     */
    private final Shizuku.OnRequestPermissionResultListener onRequestPermissionResultListener =
            new Shizuku.OnRequestPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int requestCode, int grantResult) {
                    Shizuku.removeRequestPermissionResultListener(this);
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        checkShizukuServiceState();
                    } else {
                        showToast("授权失败");
                    }
                }
            };

    /**
     * Changes only whether the radio buttons are enabled. Any checked radio button stays checked,
     * so the chosen mode is kept while shell mode is off.
     */
    private void updateShellState(boolean isShell) {
        rb_mode_root.setEnabled(isShell);
        rb_mode_shizuku.setEnabled(isShell);
        rb_mode_adb.setEnabled(isShell);
    }

    private void selectShellMode(RadioButton rb) {
        rb_mode_root.setChecked(false);
        rb_mode_shizuku.setChecked(false);
        rb_mode_adb.setChecked(false);
        rb.setChecked(true);
    }

    public void selectAdminMode(boolean isAdmin) {
        UIUtils.setChecked(cb_admin_mode, isAdmin, this);
    }

    private void updateAdminState(boolean isAdmin) {
    }

    /**
     * Permission alone is not enough; the binder must answer a ping before the Shizuku radio
     * button is checked.
     */
    private void checkShizukuServiceState() {
        if (ShizukuManager.isPingBinder()) {
            selectShellMode(rb_mode_shizuku);
        } else {
            GrayBoxManager.showOpenShizukuDialog(this);
        }
    }

    /**
     * SafeManager is refreshed so it picks up the newly saved mode before the activity closes and
     * the app restarts.
     */
    private void goMain() {
        SafeManager.updateInstance();
        finish();
        mMainApp.restart();
    }

    @Override
    protected void onDestroy() {
        // Removes the Shizuku listener in case the permission result never arrived, so it does not
        // outlive the activity.
        super.onDestroy();
        Shizuku.removeRequestPermissionResultListener(onRequestPermissionResultListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs when the user returns from the all-files access screen. It extracts only if access
        // is now granted, and does nothing otherwise.
        if(requestCode == REQUEST_ACCESS_FILE_EXTRACT_TOOLS) {
            if (PermissionUtils.canLegacyStorage()) {
                extractTools(false);
            }
        }
    }

    /**
     * Request codes for the runtime storage permission. In onPermissionsGranted,
     * REQUEST_SHARE_TOOLS selects share=true.
     */
    private static final int REQUEST_EXTRACT_TOOLS = 0x01;
    private static final int REQUEST_SHARE_TOOLS = 0x02;

    /**
     * Passed to ShizukuManager.requestPermission. The reply comes back through
     * onRequestPermissionResultListener, not through onRequestPermissionsResult.
     */
    private static final int REQUEST_SHIZUKU = 2000;
    /**
     * Stays distinct from REQUEST_EXTRACT_TOOLS and REQUEST_SHARE_TOOLS, which arrive through
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_ACCESS_FILE_EXTRACT_TOOLS = 1000;
}

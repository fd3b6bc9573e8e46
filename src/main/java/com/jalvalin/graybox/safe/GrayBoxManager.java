package com.jalvalin.graybox.safe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.GlobalHelper;
import com.jalvalin.graybox.common.MyClickableSpan;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.ui.OnScanListener;
import com.jalvalin.graybox.ui.activity.InstallPackageActivity;
import com.jalvalin.graybox.utils.GsonUtils;
import com.jalvalin.graybox.utils.ShellUtils;
import com.jalvalin.graybox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuProvider;

/**
 * Working-mode state, the background services and the app's shared dialogs. Modes: 0 device owner
 * only, 1 root, 2 Shizuku, 3 adb; the admin flag adds device-owner APIs to a shell mode.
 */
public class GrayBoxManager {

    private static GrayBoxManager instance;

    // 忘记密码时的扫码监听，安全码验证成功后回调
    private OnScanListener mOnScanListener;

    public static GrayBoxManager getInstance() {
        synchronized (GrayBoxManager.class) {
            if (instance == null) {
                instance = new GrayBoxManager();
            }
        }
        return instance;
    }

    //==================== 工作模式 ====================

    public static int getWorkingMode() {
        return Config.workingMode;
    }

    /**
     * Config has no setters and init loads only once, so the field and the pref are both written.
     */
    public static void setWorkingMode(int mode) {
        Config.workingMode = mode;
        Config.put("working_mode", mode);
    }

    public static void setAdminModeEnabled(boolean enabled) {
        Config.adminModeEnabled = enabled;
        Config.put("admin_mode_enabled", enabled);
    }

    /**
     * Reads Config only: SafeManager.isAdminMode delegates here.
     */
    public static boolean isAdminModeEnabled() {
        return Config.adminModeEnabled;
    }

    /**
     * True once a mode was chosen in AuthorityActivity. Must not call SafeManager.canManager,
     * which delegates here.
     */
    public static boolean isWorkingEnabled() {
        return isAdminModeEnabled() || isShellModeEnabled();
    }

    public static boolean isShellModeEnabled() {
        int mode = getWorkingMode();
        return mode >= 1 && mode <= 3;
    }

    public static boolean isShizukuMode() {
        return getWorkingMode() == 2;
    }

    public static boolean isAdbMode() {
        return getWorkingMode() == 3;
    }

    public static String getWorkingModeDesc() {
        String desc;
        switch (getWorkingMode()) {
            case 1:
                desc = "Root模式";
                break;
            case 2:
                desc = "Shizuku模式";
                break;
            case 3:
                desc = "Adb模式";
                break;
            default:
                return isAdminModeEnabled() ? "设备管理员模式" : "未设置";
        }
        return isAdminModeEnabled() ? desc + " + 设备管理员模式" : desc;
    }

    public static boolean isRootDevice() {
        return RootHelper.rootType == 1 || RootHelper.isRoot();
    }

    public static boolean isShizukuInstalled() {
        return AppManager.isInstalled(PkgID.SHIZUKU);
    }

    /**
     * Installed and neither disabled, hidden nor suspended.
     */
    public static boolean isPackageFullEnabled(String pkg) {
        return AppManager.isInstalled(pkg)
                && !AppManager.isPackageDisabled(pkg)
                && !AppManager.isPackageHidden(pkg)
                && !AppManager.isPackageSuspend(pkg);
    }

    /**
     * Shizuku.checkSelfPermission throws until the binder has been received, which reads as no
     * permission. Before v11 the permission is an ordinary Android permission.
     */
    public static boolean hasShizukuPermission() {
        try {
            if (Shizuku.isPreV11()) {
                return ContextCompat.checkSelfPermission(GlobalHelper.getContext(), ShizukuProvider.PERMISSION)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    //==================== 设置项 ====================

    public static boolean isLockFreezeEnabled() {
        return Config.freezeOnLockScreen;
    }

    // 1 单击，2 双击Home键
    public static boolean isHomeFreezeEnabled() {
        return Config.freezeOnPressHome != 0;
    }

    public static boolean isAutoAddToBox() {
        return Config.autoAddToBox;
    }

    public static boolean isShortcutIconStyleEnabled() {
        return Config.shortcutIconStyle != 0;
    }

    public static boolean isShortcutIconStyleGray() {
        return Config.shortcutIconStyle == 1;
    }

    // 悬浮窗大小：0 半屏，1 三分之二屏
    public static boolean isTwoThirdsScreen() {
        return Config.homeWindowSize == 1;
    }

    // 隐藏灰匣自己写入的全局设置
    public static boolean isGrayBoxKey(String name) {
        return name != null && name.startsWith("graybox_");
    }

    public static List<String> appToPackages(List<App> apps) {
        List<String> packages = new ArrayList<>();
        for (App app : apps) {
            packages.add(app.packageName);
        }
        return packages;
    }

    // 锁屏隔离延时，单位秒
    public long getFreezeTimeout() {
        return Config.freezeDelay;
    }

    public boolean isIgnoreCharging() {
        return Config.ignoreOnCharging;
    }

    public boolean isCharging(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }

    /**
     * Lock or Home freezing is on, and the box holds an app that is not frozen.
     */
    public boolean isNeedAutoFreeze() {
        SafeManager sm = SafeManager.getInstance();
        return (isLockFreezeEnabled() || isHomeFreezeEnabled()) && sm.hasControlApps() && !sm.isAllFreeze();
    }

    /**
     * Same as isNeedAutoFreeze, with the frozen state taken from the given list.
     */
    public static boolean shouldAutoFreeze(List<App> apps) {
        if (!isLockFreezeEnabled() && !isHomeFreezeEnabled()) {
            return false;
        }
        for (App app : apps) {
            if (!app.isFreeze) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lock-screen entry is on and some control-mode restriction is not yet set (or funs exist in
     * shell mode), so there is something to enter on the next screen lock.
     */
    public static boolean isNeedControlMode() {
        return Config.lockEnterControlMode && !SafeManager.getInstance().isControlModeSwitchDisabled();
    }

    //==================== 组件开关 ====================

    // alias: FreezeAll / UnfreezeAll, activity-alias of DesktopShortcutActivity
    public void setDesktopShortcut(String alias, boolean enabled) {
        Context context = GlobalHelper.getContext();
        setComponentEnabled(context, new ComponentName(context, context.getPackageName() + "." + alias), enabled);
    }

    // The aliases are disabled in the manifest, so only an explicit ENABLED counts.
    public boolean isDesktopShortcutEnabled(String alias) {
        Context context = GlobalHelper.getContext();
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, context.getPackageName() + "." + alias))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public void setInstallerEnabled(boolean enabled) {
        Context context = GlobalHelper.getContext();
        setComponentEnabled(context, new ComponentName(context, InstallPackageActivity.class), enabled);
    }

    // The installer is enabled in the manifest, so only an explicit DISABLED counts.
    public boolean isInstallerEnabled() {
        Context context = GlobalHelper.getContext();
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, InstallPackageActivity.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(component,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    //==================== 服务 ====================

    /**
     * startForegroundService on O+, so a start from the background (boot) is allowed; BaseService
     * calls startForeground on every start.
     */
    private static void startService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startGrayBoxService(Context context) {
        startService(context, new Intent(context, GrayBoxService.class));
    }

    public static void stopGrayBoxService(Context context) {
        context.stopService(new Intent(context, GrayBoxService.class));
    }

    // 服务按当前设置重新注册监听
    public static void updateGrayBoxService(Context context) {
        Intent intent = new Intent(context, GrayBoxService.class);
        intent.putExtra("code", GrayBoxService.CODE_UPDATE);
        startService(context, intent);
    }

    public static void startPackageService(Context context) {
        startService(context, new Intent(context, PackageManagerService.class));
    }

    public static void stopPackageService(Context context) {
        context.stopService(new Intent(context, PackageManagerService.class));
    }

    public static void startControlModeService(Context context) {
        startService(context, new Intent(context, ControlModeService.class));
    }

    public static void stopControlModeService(Context context) {
        context.stopService(new Intent(context, ControlModeService.class));
    }

    // 根据管控设置启动或停止锁屏管控服务
    public void updateControlService(Context context) {
        if (isNeedControlMode()) {
            startControlModeService(context);
        } else {
            stopControlModeService(context);
        }
    }

    public static boolean isBoxServiceRunning() {
        return ActivityUtils.isServiceCreated(GrayBoxService.class);
    }

    public static void updateFreezeService(Context context) {
        updateFreezeService(context, null);
    }

    /**
     * Starts the auto-freeze service when it is needed and stops it otherwise. run == true means
     * an app was just unfrozen, so only the settings are checked; null decides from the box state.
     */
    public static void updateFreezeService(Context context, Boolean run) {
        boolean need = Boolean.TRUE.equals(run)
                ? isLockFreezeEnabled() || isHomeFreezeEnabled()
                : getInstance().isNeedAutoFreeze();
        if (need) {
            startGrayBoxService(context);
        } else {
            stopGrayBoxService(context);
        }
    }

    // 通知主界面更新冻结状态
    public static void sendFreezeMsg(Context context, boolean freeze, List<String> packages) {
        Intent intent = new Intent(ActionID.ACTION_FREEZE_APPS);
        intent.setPackage(PkgID.getMe());
        intent.putExtra("state", freeze);
        intent.putStringArrayListExtra("packages", new ArrayList<>(packages));
        context.sendBroadcast(intent);
    }

    /**
     * Stops the services, releases the manager and clears the mode, so the next start goes to
     * AuthorityActivity.
     */
    public static void exit(Context context) {
        stopGrayBoxService(context);
        stopPackageService(context);
        stopControlModeService(context);
        SafeManager.getInstance().releaseManager();
        setWorkingMode(0);
        setAdminModeEnabled(false);
        SafeManager.clearInstance();
    }

    //==================== 提示框 ====================

    /**
     * Returns true when the alert was shown (the mode is missing). With finish, the activity
     * closes when the alert does.
     */
    private static boolean alertMode(final Activity activity, boolean ok, String msg, final boolean finish) {
        if (ok) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.graybox_alert)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null);
        if (finish) {
            builder.setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        builder.create().show();
        return true;
    }

    public static boolean alertAdminMode(Activity activity) {
        return alertMode(activity, isAdminModeEnabled(), "该模式不支持，请切换并开启【设备管理员】模式", false);
    }

    public static boolean alertShellMode(Activity activity, boolean finish) {
        return alertMode(activity, isShellModeEnabled(), "该模式不支持，请切换并开启【Shell】模式", finish);
    }

    public static boolean alertAdminOrRootMode(Activity activity, boolean finish) {
        return alertMode(activity, isAdminModeEnabled() || getWorkingMode() == 1,
                "该模式不支持，请切换并开启【设备管理员】或【Root】模式", finish);
    }

    public static void showOpenShizukuDialog(Activity activity) {
        showOpenShizukuDialog(activity, false, null, null);
    }

    /**
     * With noTip, a this_no_tip button runs the given listener.
     */
    public static void showOpenShizukuDialog(final Activity activity, boolean noTip,
                                             DialogInterface.OnClickListener noTipListener,
                                             DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.graybox_alert)
                .setMessage("Shizuku服务未启动，请打开 Shizuku App 启动服务")
                .setPositiveButton(R.string.go_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationTk.start(activity, PkgID.SHIZUKU);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(onDismissListener);
        if (noTip) {
            builder.setNeutralButton(R.string.this_no_tip, noTipListener);
        }
        builder.create().show();
    }

    // 未安装Shizuku：打开应用市场中的Shizuku
    public static void showDownloadShizukuDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.graybox_alert)
                .setMessage("未安装 Shizuku，请先下载安装")
                .setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.openUri(activity, "market://details?id=" + PkgID.SHIZUKU);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    // Adb模式：启动灰盒服务的说明
    public static void showAdbModeHelper(final Activity activity) {
        showAdbCommand(activity, "Adb模式", "1.首先用数据线连接电脑，并开启设备USB调试，并确认Adb已连接" +
                "（在cmd窗口输入adb devices，成功将列出设备信息）\n" +
                "2.在cmd中输入以下adb命令：", AdbShellManager.SH_COMMAND);
    }

    // 脚本激活设备管理员的说明
    public static void showSetDpmScriptHelp(final Activity activity) {
        showAdbCommand(activity, "脚本激活", "1.首先用数据线连接电脑，并开启设备USB调试，并确认Adb已连接" +
                "（在cmd窗口输入adb devices，成功将列出设备信息）\n" +
                "2.在cmd中输入以下adb命令：", DpmManager.SET_DPM_SH);
    }

    private static void showAdbCommand(final Activity activity, String title, String msg, final String cmd) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg + cmd)
                .setPositiveButton(R.string.copy_command, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShellUtils.copyToClipboard(activity, cmd);
                    }
                }).setNeutralButton(R.string.share_command, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShellUtils.shareText(activity, cmd);
                    }
                }).create().show();
    }

    /**
     * The buttons do not close the dialog by themselves: the listener dismisses it (POSITIVE,
     * NEGATIVE), and it stays open while PrivacyActivity is shown (NEUTRAL).
     */
    public static void showPrivacyDialog(Activity activity, final DialogInterface.OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_agreement)
                .setMessage("欢迎使用" + activity.getString(R.string.app_name)
                        + "！使用前请阅读《隐私政策》，点击【同意】表示您已阅读并同意其中的内容。")
                .setPositiveButton("同意", null)
                .setNeutralButton("查看隐私政策", null)
                .setNegativeButton("不同意", null)
                .setCancelable(false)
                .create();
        dialog.show();
        for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE}) {
            dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }

    public static void showAbout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_graybox)
                .setMessage(activity.getString(R.string.app_name) + "\n版本：" + AppManager.getVersionInfo())
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    // 检查更新：打开应用市场中的本应用
    public static void openGovWeb(Activity activity) {
        AppManager.openUri(activity, "market://details?id=" + PkgID.getMe());
    }

    /**
     * App name, version and the device id; tapping the id copies it.
     */
    public static CharSequence makeClientServiceInfo(final Context context) {
        final String deviceId = SafeManager.getInstance().getDeviceId();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(context.getString(R.string.app_name)).append(" ").append(AppManager.getVersionInfo()).append("\n");
        ssb.append("设备ID：");
        int start = ssb.length();
        ssb.append(String.valueOf(LicenseManager.formatDeviceId(deviceId)));
        ssb.setSpan(new MyClickableSpan(true) {
            @Override
            public void onClick(View widget) {
                ShellUtils.copyToClipboard(context, deviceId);
            }
        }, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    //==================== 忘记密码 ====================

    /**
     * Help for a forgotten password: the device id (also as a QR code) goes to customer service,
     * which returns a security code; scanning it clears the password (parseSecurityCode). Without
     * a listener there is no scan button.
     */
    public void showForgetPassword(final Context context, OnScanListener listener) {
        mOnScanListener = listener;
        final String deviceId = SafeManager.getInstance().getDeviceId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.forget_password)
                .setMessage("请将设备ID发送给客服获取安全码，然后扫描安全码清除密码。\n\n设备ID："
                        + LicenseManager.formatDeviceId(deviceId))
                .setNeutralButton("设备ID二维码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseManager.makeDeviceIdQRCode(context, deviceId);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        if (listener != null) {
            builder.setPositiveButton(R.string.scan_code, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOnScanListener.onScan();
                }
            });
        }
        builder.create().show();
    }

    /**
     * The code is the JSON of a SecurityCode encrypted with the licence private key. It clears the
     * password when it is for this device and endTime (ms) has not passed, then tells the scan
     * listener.
     */
    public static boolean parseSecurityCode(String code) {
        SecurityCode sc = GsonUtils.gsonToBean(LicenseManager.getInstance().decryptKey(code), SecurityCode.class);
        if (sc == null || sc.deviceId == null || !sc.deviceId.equals(SafeManager.getInstance().getDeviceId())
                || sc.endTime < System.currentTimeMillis()) {
            ToastUtils.show("安全码无效");
            return false;
        }
        KeyguardHelper.getInstance().clearPassword();
        KeyguardHelper.getInstance().setKeyguardLocked(false);
        ToastUtils.show("密码已清除");
        OnScanListener listener = getInstance().mOnScanListener;
        if (listener != null) {
            listener.onSuccess();
        }
        return true;
    }
}

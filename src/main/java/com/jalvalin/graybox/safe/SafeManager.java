/*
 * Manages a set of controlled apps: it freezes each one by hiding or disabling it, or by
 * suspending it, and it applies user restrictions, permission grant policies and control-mode
 * switches. It also works out a stable numeric device id. One instance is held statically.
 * getInstance builds a DpmManager, and updateInstance swaps in the subclass that matches
 * GrayBoxManager's working mode. The low-level primitives used here (exec, hidePackage,
 * suspendPackage, grant-state and control-disabled list calls) come from the implemented
 * interfaces and those subclasses. init or initBase must run before the controlled-app and
 * control-mode collections hold data; they reload them from the "policy" SharedPreferences, and
 * each setter writes its collection back there. The switch definitions, their id map and the
 * must-keep package set are built once during static initialisation.
 */
package com.jalvalin.graybox.safe;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.DeviceUtils;
import com.jalvalin.graybox.common.GlobalHelper;
import com.jalvalin.graybox.common.GlobalManager;
import com.jalvalin.graybox.common.PermissionHelper;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.common.SystemSettings;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.permission.AppOp;
import com.jalvalin.graybox.permission.AppOpsManagerEx;
import com.jalvalin.graybox.permission.PermissionName;
import com.jalvalin.graybox.permission.PermissionPolicy;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.utils.HashUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract base shared by every working mode. Methods marked in this class as returning false, -1
 * or null do nothing here and only take effect where a subclass overrides them.
 */
public abstract class SafeManager implements ISafeManager, IShellCommandManager {
    private static final String TAG = "SafeManager";

    /**
     * The shared singleton. getInstance and updateInstance read and replace it under the
     * SafeManager.class lock; clearInstance sets it to null without that lock.
     */
    private static SafeManager instance;
    /**
     * Static field initializers and the static block run in textual order, so this list already
     * exists when the block below indexes it into mSwitchMap. Its contents depend on the SDK level
     * of the running device.
     */
    private static List<SafeSwitch> mSwitches = makeSafeSwitches();
    private static Map<String, SafeSwitch> mSwitchMap;
    // 必保应用
    private static final Set<String> mMustApps = new HashSet<>();

    /**
     * Created on first use by getFreezeThread as a one-thread pool, so tasks submitted to it run
     * one after another in submission order.
     */
    private static ExecutorService mFreezeThread;

    /**
     * Stored by setOnShellServiceListener for subclasses; this class only assigns it and never
     * calls it.
     */
    protected OnShellServiceListener onShellServiceListener;

    // 被控制的应用
    private List<String> mControlApps = new ArrayList<>();
    // 通知访问权限应用
    private Set<String> mNotificationApps = new HashSet<>();
    // 管控模式安全项ID（拦截型）
    private List<String> mControlModeSwitches = new ArrayList<>();
    // 控制模式功能（立即执行型）
    private Set<String> mControlModeFuns = new HashSet<>();
    // 用户主动关闭的限制，管控模式下不开启
    private Set<String> mUserDisabledSwitches = new HashSet<>();

    /**
     * Makes initPermissions run its grants and its device-id caching once per instance.
     * releaseManager does not reset it, unlike mSafeInited, so a full init after a release skips
     * the permission step.
     */
    private boolean mPermissionInit = false;

    protected String mPackageName;
    protected PackageManager mPackageManager;
    /**
     * Component of DAReceiver. Every DevicePolicyManager call in this class passes it as the
     * admin, so those calls need this receiver to be an active admin.
     */
    protected ComponentName mAdmin;
    protected DevicePolicyManager mPolicyManager;
    /**
     * The private "policy" preferences file. It holds control_apps, control_mode_switches,
     * control_mode_funs and user_disabled_switches, and below UPSIDE_DOWN_CAKE it is also read for
     * disallow_status_bar.
     */
    protected SharedPreferences mPrefs;

    // 安全功能是否已初始化
    private boolean mSafeInited;

    static {
        // Keys every switch by its id, so a duplicate id would leave only the later switch in the
        // map. The block then fills the set that isMustApp checks: this app, the two PkgID
        // constants, four core Android packages, and the brand-specific list from
        // makeMustSystemApps when there is one.
        mSwitchMap = new HashMap<>();
        for (SafeSwitch ss : mSwitches) {
            mSwitchMap.put(ss.id, ss);
        }
        //初始化必保应用
        mMustApps.add(PkgID.getMe());
        mMustApps.add(PkgID.SHIZUKU);
        mMustApps.add(PkgID.MAGISK);
        mMustApps.addAll(
                Arrays.asList(
                        "com.android.launcher",
                        "com.android.phone",
                        "com.android.systemui",
                        "com.android.settings")
        );

        String[] mustSystemApps = makeMustSystemApps();
        if (mustSystemApps != null) {
            mMustApps.addAll(Arrays.asList(mustSystemApps));
        }
    }

    /**
     * Only captures handles; no stored state is read here. Callers still need init or initBase
     * before the controlled-app and control-mode collections hold data.
     */
    public SafeManager(Context context) {
        mPackageName = context.getPackageName();
        mPackageManager = context.getPackageManager();
        mAdmin = new ComponentName(context, DAReceiver.class);
        mPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences("policy", Context.MODE_PRIVATE);
        }
        mSafeInited = false;
    }

    /**
     * 获取实例
     *
     * @return 安全管理实例
     */
    public static SafeManager getInstance() {
        // Creates a DpmManager on first use, whatever the working mode is; only updateInstance
        // picks the mode-specific subclass. The lock makes concurrent first calls share one
        // instance.
        synchronized (SafeManager.class) {
            if (instance == null) {
                instance = new DpmManager(GlobalHelper.getContext());
            }
        }
        return instance;
    }

    //更新实例（工作模式变化时）
    public static void updateInstance() {
        // Maps working mode 1 to RootManager, 2 to ShizukuManager, 3 to AdbShellManager and any
        // other value to DpmManager. The instanceof checks keep an existing instance of the right
        // type, so its loaded lists and init flag survive repeated calls. A newly created instance
        // starts uninitialised and needs init again.
        synchronized (SafeManager.class) {
            switch (GrayBoxManager.getWorkingMode()) {
                case 1:
                    if (!(instance instanceof RootManager)) {
                        instance = new RootManager(GlobalHelper.getContext());
                    }
                    break;
                case 2:
                    if (!(instance instanceof ShizukuManager)) {
                        instance = new ShizukuManager(GlobalHelper.getContext());
                    }
                    break;
                case 3:
                    if (!(instance instanceof AdbShellManager)) {
                        instance = new AdbShellManager(GlobalHelper.getContext());
                    }
                    break;
                default:
                    if (!(instance instanceof DpmManager)) {
                        instance = new DpmManager(GlobalHelper.getContext());
                    }
            }
        }
    }

    /**
     * 添加应用的桌面快捷方式
     *
     * @param context       上下文
     * @param packageArray  应用包名
     */
    public static void addAppShortcuts(Context context, String... packageArray) {
        // A null varargs array is ignored; null entries inside the array are passed on to
        // ShortcutHelper as they are.
        if (packageArray == null) {
            return;
        }

        for (String pkg : packageArray) {
            ShortcutHelper.addAppShortcut(context, pkg);
        }
    }

    @Override
    public void initManager(Context context) {
        Dbg.print(TAG, "初始化管理");
    }

    @Override
    public void releaseManager() {
        // Clearing the flag lets the next full init run every step again. mPermissionInit stays
        // set, so initPermissions is not repeated.
        Dbg.print(TAG, "释放管理");
        //重置初始化状态
        mSafeInited = false;
    }

    /**
     * Records only th.toString() under the method name, so no stack trace is logged.
     */
    protected void logErr(String methodName, Throwable th) {
        LogMgr.e(methodName, th.toString());
    }

    /**
     * 是否设备所有者
     *
     * @return 结果
     */
    @Override
    public boolean isDeviceOwner() {
        return mPolicyManager.isDeviceOwnerApp(mPackageName);
    }

    /**
     * 取消设备所有者
     *
     * @return 执行结果
     */
    public boolean cancelDeviceOwner() {
        // Returns true at once when this app is not device owner. Otherwise success is judged by
        // re-reading the owner state, not by setDeviceOwner's return value. In this class
        // setDeviceOwner changes nothing, so the outcome depends on a subclass.
        if (isDeviceOwner()) {
            setDeviceOwner(false);
            return !isDeviceOwner();
        }
        return true;
    }

    /**
     * 是否设备管理员
     *
     * @param admin 管理员
     * @return 结果
     */
    @Override
    public boolean isDeviceAdmin(ComponentName admin) {
        return mPolicyManager.isAdminActive(admin);
    }

    /**
     * 是否允许管理，工作模式
     *
     * @return 结果
     */
    public boolean canManager() {
        return GrayBoxManager.isWorkingEnabled();
    }

    //是否有设备Id
    public boolean hasDeviceId() {
        // True for any non-empty id, including one that comes only from the "device_id" cache.
        return TextTk.has(getDeviceId());
    }

    //是否基本初始化完成：工作模式已启用，且有唯一设备标识
    public boolean isBaseInitFinish() {
        return canManager() && hasDeviceId();
    }


    /**
     * 获取唯一的Device Id
     *
     * @return 设备ID
     */
    @Override
    public String getDeviceId() {
        // Resolved through getUniqueDeviceId: a hardware-derived id when one can be read,
        // otherwise the value cached under "device_id".
        return getUniqueDeviceId();
    }

    public String getFormatDeviceId() {
        return LicenseManager.formatDeviceId(getDeviceId());
    }

    public String getFalseDeviceId() {
        // Derives the id from the Android ID instead of hardware identifiers. saveFalseDeviceId
        // stores this value as the cached fallback.
        String anid = DeviceUtils.getAndroidId(GlobalHelper.getContext());
        return makeDeviceId(anid);
    }

    public String getRealDeviceId() {
        //优先使用imei，否则使用serial
        String imei = DeviceUtils.getImei();
        // Sources are tried in the order IMEI, serial, MAC. The "IMEI/" and "SN/" prefixes make
        // equal digit strings from different sources hash to different ids.
        if (TextTk.hasValue(imei)) {
            return makeDeviceId("IMEI/" + imei);
        }

        String serial = getSerial();
        if (TextTk.hasValue(serial)) {
            return makeDeviceId("SN/" + serial);
        }

        //如果两种方式均无法获取设备标识符，则使用mac地址
        String mac = getDeviceMac();
        if (mac != null && mac.length() > 0) {
            // The MAC is not hashed. Its colons are stripped and the remaining hex is read as one
            // number: "aa:bb" becomes "aabb", which prints as 43707. From API level Q on
            // getDeviceMac returns null, so this branch is skipped and null is returned. An empty
            // MAC string is returned unchanged.
            return hexToNumber(mac.replace(":", ""));
        }
        return mac;
    }


    private String getUniqueDeviceId() {
        // A readable hardware id always wins over the cached one, so the cache only matters while
        // IMEI, serial and MAC are all unavailable.
        String deviceId = getRealDeviceId();
        if (TextTk.has(deviceId)) {
            return deviceId;
        }

        return getCacheDeviceId();
    }

    private String getCacheDeviceId() {
        return Config.getString("device_id", null);
    }

    private String makeDeviceId(String devId) {
        if (devId == null) {
            return null;
        }
        // Hashes the prefixed source with HashUtils.calcMd5From using bounds 8 and 20, then turns
        // the hex result into a decimal string, so device ids are made of digits only.
        String did = HashUtils.calcMd5From(devId, 8, 20);
        return hexToNumber(did);
    }

    private String hexToNumber(String did) {
        if (did == null) {
            return "";
        }
        // Parses base 16 and prints base 10, so "ff" gives "255". A string with non-hex characters
        // makes BigInteger throw NumberFormatException; a null input yields an empty string.
        BigInteger bi = new BigInteger(did, 16);
        return bi.toString();
    }

    /**
     * 获取设备Mac地址
     *
     * @return mac
     */
    @Override
    public String getDeviceMac() {
        // Below API level Q the Wi-Fi MAC comes from DeviceUtils. From Q on this always returns
        // null, which removes the MAC fallback from getRealDeviceId.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return DeviceUtils.getWlanMacAddr();
        } else {
            return null;
        }
    }

    /**
     * 获取设备Serial
     *
     * @return serial
     */
    @Override
    public String getSerial() {
        return DeviceUtils.getSerial();
    }

    public void init(Context context) {
        init(context, true);
    }

    //基本初始化，获取Device ID
    public void initBase(Context context) {
        // Skips initPermissions and never sets mSafeInited, so a later init(context) still runs
        // the full sequence.
        init(context, false);
    }

    /**
     * Only a full init sets mSafeInited. initBase can therefore run any number of times and
     * repeats every step, while a later full init still runs once. mControlApps and
     * mControlModeSwitches are cleared before reloading.
     */
    public void init(Context context, boolean full) {
        // initManager runs before everything else, so any subclass setup done there is in place
        // when enableSelfProtection and initPermissions make their first policy calls.
        if (mSafeInited) {
            return;
        }
        Dbg.print(TAG, "初始化");
        initManager(context);

        KeyguardHelper.getInstance().init(context);
        //保护应用
        enableSelfProtection(true);
        if (full) {
            initPermissions(context);
        }

        //初始化许可证
        LicenseManager.getInstance().init();

        mControlApps.clear();
        String appsStr = mPrefs.getString("control_apps", null);
        // Stored apps that are no longer installed are dropped only from memory. The stored string
        // keeps them until the next saveControlApps writes the filtered list.
        List<String> list = ArrayUtils.strToList(appsStr);
        if (list != null) {
            for (String item : list) {
                // 被管控的应用若被卸载则自动清除
                if (AppManager.isInstalled(item)) {
                    mControlApps.add(item);
                }
            }
        }
        CollectionTk.deleteSame(mControlApps);

        //权限不足时，禁用“前台不停控”
        if (Config.freezeOnLockScreen && Config.ignoreOnTopRunning && !PermissionUtils.canUsageStats(context)) {
            // The foreground exemption needs usage-stats access to find the top app. Without that
            // access the option is turned off both in memory and in saved config, but only when
            // lock-screen freezing is also on.
            Config.ignoreOnTopRunning = false;
            Config.save(context.getString(R.string.key_ignore_on_top_running), false);
        }
        //通知访问权限有变化
        Dbg.print("通知权限状态：", PermissionUtils.canAccessNotification(context));
        // Keeps the flag equal to the real notification-access grant. For example, a flag of true
        // with access revoked is flipped to false and false is saved; when the two already match,
        // nothing is written.
        if (Config.ignoreOnNotification != PermissionUtils.canAccessNotification(context)) {
            Config.ignoreOnNotification = !Config.ignoreOnNotification;
            Config.save(context.getString(R.string.key_ignore_on_notification), Config.ignoreOnNotification);
        }

        KeyguardHelper.getInstance().updateFingerprintConfig(context);//更新指纹识别配置

        //初始化企业名称
        if (!Config.getBoolean("organization_name_init", false)) {
            // The flag is saved before setOrganizationName runs, so the name is set at most once
            // even if that call fails. In this class setOrganizationName returns false without
            // setting anything.
            Config.save("organization_name_init", true);
            setOrganizationName(context.getString(R.string.app_name));
        }


        //初始化管控模式相关数据
        String switchStr = mPrefs.getString("control_mode_switches", null);
        // Control-mode switches are a list that is rebuilt on each load. control_mode_funs and
        // user_disabled_switches are added into the existing sets without clearing them; because
        // they are sets, re-reading the same stored values adds nothing.
        list = ArrayUtils.strToList(switchStr);
        Set<String> setObj = mPrefs.getStringSet("control_mode_funs", null);

        mControlModeSwitches.clear();
        if (list != null) {
            mControlModeSwitches.addAll(list);
        }
        if (setObj != null) {
            mControlModeFuns.addAll(setObj);
        }
        setObj = mPrefs.getStringSet("user_disabled_switches", null);
        if (setObj != null) {
            mUserDisabledSwitches.addAll(setObj);
        }


        //初始化快捷方式
        if (!Config.getBoolean("shortcuts_init", false)) {
            // Runs only while the shortcuts_init flag is unset, and the flag is set after the
            // shortcuts are created, so default shortcuts are made once per stored config.
            initShortcuts(context);
            Config.put("shortcuts_init", true);
        }
        //仅完整初始化后mSafeInited才置为true
        if (full) {
            mSafeInited = true;
        }
    }

    public void initPermissions(Context context) {
        Dbg.print("初始化权限");

        if (mPermissionInit) {
            return;
        }


        //普通权限申请
        if (isDeviceOwner()) {
            if (getPermissionGrantState(mPackageName, "android.permission.READ_PHONE_STATE")
                    != DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                setPermissionGrantState(mPackageName,
                        "android.permission.READ_PHONE_STATE",
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
            if (PermissionUtils.isSupportReadApps(context)
                    && getPermissionGrantState(mPackageName,
                    "com.android.permission.GET_INSTALLED_APPS")
                    != DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                setPermissionGrantState(mPackageName,
                        "com.android.permission.GET_INSTALLED_APPS",
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        } else {
            if (!PermissionUtils.canReadPhone(context)) {
                grantPermission(mPackageName, "android.permission.READ_PHONE_STATE");
            }
            if (!PermissionUtils.canReadApps(context)) {
                grantPermission(mPackageName, "com.android.permission.GET_INSTALLED_APPS");
            }
        }

        //特需权限申请
        if (GrayBoxManager.isShellModeEnabled()) {
            Dbg.print("序列号：", getSerial());
            boolean canReadDeviceIdentifier = PermissionUtils.canReadDeviceIdentifier(context);
            Dbg.print("前 能读取设备标识", canReadDeviceIdentifier);
            if (!canReadDeviceIdentifier) {
                // 89：读取设备标识的AppOp
                setAppOpMode(PkgID.getMe(), 89, AppOpsManager.MODE_ALLOWED);
            }
            Dbg.print("后 能读取设备标识", PermissionUtils.canReadDeviceIdentifier(context));
        }

        // Caches a non-empty id that differs from the stored one, so a later loss of hardware
        // access still returns the same id through getCacheDeviceId. The flag is set even if some
        // grants failed, so they are not retried on later calls.
        String deviceId = getDeviceId();
        if (TextTk.has(deviceId) && !deviceId.equals(getCacheDeviceId())) {
            Config.put("device_id", deviceId);
        }
        mPermissionInit = true;
    }

    public void initDeviceIdentifier(Context context) {
        // Same AppOp step as in initPermissions, but without the shell-mode check and without the
        // once-only guard, so it can be called again.
        if (!PermissionUtils.canReadDeviceIdentifier(context)) {
            // 89：读取设备标识的AppOp
            setAppOpMode(PkgID.getMe(),
                    89, AppOpsManager.MODE_ALLOWED);
        }
    }

    private void initShortcuts(Context context) {
        // Called once from init. The freeze and control shortcuts are always created; the mute and
        // camera shortcuts are created only in admin mode, because their setters check it.
        setFreezeShortcut(context, true);
        setMuteShortcut(context, true);
        setControlShortcut(context, true);
        setCameraShortcut(context, true);
    }

    public void setFreezeShortcut(Context context, boolean enable) {
        if (enable) {
            ShortcutHelper.addShortcut(context, "freeze_all",
                    "freeze_all", "全部隔离", R.drawable.desktop_freeze_all, 0);
        } else {
            ShortcutHelper.removeShortcut("freeze_all");
        }
    }

    public void setMuteShortcut(Context context, boolean enable) {
        // After adding, the label follows the current mute state: when the device is not muted,
        // the shortcut offers to mute it.
        if (GrayBoxManager.isAdminModeEnabled()) {
            if (enable) {
                ShortcutHelper.addShortcut(context, "mute", 2);
                updateMuteShortcut(context, !isMasterVolumeMuted());
            } else {
                ShortcutHelper.removeShortcut("mute");
            }
        }
    }

    public void setControlShortcut(Context context, boolean enable) {
        if (enable) {
            ShortcutHelper.addShortcut(context, "control", 1);
            // The shortcut offers the opposite of the current mode: outside control mode it offers
            // entering, inside it offers leaving.
            updateControlShortcut(context, !isControlMode());
        } else {
            ShortcutHelper.removeShortcut("control");
        }
    }

    public void setCameraShortcut(Context context, boolean enable) {
        if (GrayBoxManager.isAdminModeEnabled()) {
            if (enable) {
                ShortcutHelper.addShortcut(context, "camera", 3);
                updateCameraShortcut(context, !isCameraDisabled());
            } else {
                ShortcutHelper.removeShortcut("camera");
            }
        }
    }

    public boolean isCameraDisabled() {
        // Reads the same no_camera user restriction that setCameraDisabled writes, so the camera
        // switch in makeSafeSwitches and the camera shortcut share one state.
        return hasUserRestrictions("no_camera");
    }

    public boolean setCameraDisabled(Context context, boolean disabled) {
        // The context is not used; setUserRestrictions also relabels the camera shortcut for
        // no_camera.
        return setUserRestrictions("no_camera", disabled);
    }

    private void updateMuteShortcut(Context context, boolean muteUndo) {
        // A true muteUndo means the device is not muted, so the shortcut is labelled to mute;
        // false labels it to unmute. Nothing happens outside admin mode or when the mute shortcut
        // does not exist.
        if (GrayBoxManager.isAdminModeEnabled() && ShortcutHelper.hasShortcut("mute")) {
            if (muteUndo) {
                ShortcutHelper.updateShortcut(context, "mute",
                        "mute", "全局静音", R.drawable.ic_shortcut_mute);
            } else {
                ShortcutHelper.updateShortcut(context, "mute",
                        "unmute", "取消静音", R.drawable.ic_shortcut_unmute);
            }
        }
    }

    private void updateControlShortcut(Context context, boolean enterControl) {
        if (ShortcutHelper.hasShortcut("control")) {
            if (enterControl) {
                ShortcutHelper.updateShortcut(context, "control",
                        "enter_control", "进入管控", R.drawable.ic_shortcut_enter_control);
            } else {
                ShortcutHelper.updateShortcut(context, "control",
                        "exit_control", "退出管控", R.drawable.ic_shortcut_exit_control);
            }
        }
    }

    private void updateCameraShortcut(Context context, boolean disable) {
        if (ShortcutHelper.hasShortcut("camera")) {
            // A true disable means the camera is currently allowed, so the shortcut offers to
            // disable it and shows the camera-on icon.
            if (disable) {
                ShortcutHelper.updateShortcut(context, "camera",
                        "disable_camera", "禁用相机", R.drawable.ic_shortcut_camera_on);
            } else {
                ShortcutHelper.updateShortcut(context, "camera",
                        "enable_camera", "启用相机", R.drawable.ic_shortcut_camera_off);
            }
        }
    }

    public void enableSelfProtection(boolean enable) {
        // 保护应用
        if (enable) {
            // Self-protection makes two separate calls: uninstall blocking, and listing this
            // package as control-disabled. Both are set or cleared together, and neither result is
            // checked.
            setUninstallBlocked(PkgID.getMe(), true);
            setControlDisabledPackage(PkgID.getMe(), true);
        } else {
            setUninstallBlocked(PkgID.getMe(), false);
            setControlDisabledPackage(PkgID.getMe(), false);
        }
    }

    public boolean setControlDisabledPackageResult(String pkg, boolean disabled) {
        // The return value of setControlDisabledPackage is ignored. Success is judged by reading
        // the list back, so the result is true exactly when the package ends in the requested
        // state.
        setControlDisabledPackage(pkg, disabled);
        if (disabled) {
            return isPackageControlDisabled(pkg);
        }
        return !isPackageControlDisabled(pkg);
    }

    // 程序是否被禁止管控
    public boolean isPackageControlDisabled(String pkg) {
        // A null list from getControlDisabledPackages counts as not disabled.
        List<String> packages = getControlDisabledPackages();
        return packages != null && packages.contains(pkg);
    }

    public boolean setControlDisabledPackage(String pkg, boolean disabled) {
        if (pkg == null) {
            return false;
        }
        // Read-modify-write of the whole list. It is written back only when membership changes;
        // when the package is already in the requested state the method returns true without
        // writing.
        List<String> items = getControlDisabledPackages();
        if (disabled) {
            if (items == null) {
                items = new ArrayList<>();
            }
            if (!items.contains(pkg)) {
                items.add(pkg);
                return setControlDisabledPackages(items);
            }
            return true;
        } else {
            if (items != null && items.contains(pkg)) {
                items.remove(pkg);
                return setControlDisabledPackages(items);
            }
            return true;
        }
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            // Uses the application context to get the Wi-Fi service. Any failure, including a
            // missing service, is reported as Wi-Fi off.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    public void saveFalseDeviceId() {
        // Overwrites the cached fallback id. initPermissions replaces it again whenever a hardware
        // id is readable and differs from the cache.
        Config.put("device_id", getFalseDeviceId());
    }

    public void addControlApp(Context context, String pkg) {
        // Appends without checking for an existing entry, and persists the whole list at once.
        mControlApps.add(pkg);
        saveControlApps();
    }

    public void setControlApps(List<String> controlApps) {
        // Copies into the existing list object, so references already returned by getControlApps
        // see the new contents. A null argument leaves the list empty.
        mControlApps.clear();
        if (controlApps != null) {
            mControlApps.addAll(controlApps);
        }
        saveControlApps();
    }

    public void removeControlApp(Context context, String pkg) {
        // When the last app is removed the freeze service is stopped. The removed app's desktop
        // shortcut is deleted only when app shortcuts are listed.
        mControlApps.remove(pkg);
        saveControlApps();
        if (mControlApps.isEmpty()) {
            GrayBoxManager.stopGrayBoxService(context.getApplicationContext());
        }
        //去掉已安装应用的快捷方式
        if (Config.listAppShortcut) {
            ShortcutHelper.removeAppShortcuts(pkg);
        }
    }

    public int getBoxAppCount() {
        // Both this count and the membership checks below go through getControlApps, so they
        // follow any subclass override of that getter.
        return getControlApps().size();
    }

    public boolean isControlApp(String pkg) {
        return getControlApps().contains(pkg);
    }

    public boolean isControlApp(App app) {
        return app != null && isControlApp(app.packageName);
    }

    private void saveControlApps() {
        // Stores the list as one string with ArrayUtils.collToStr, which init reads back with
        // ArrayUtils.strToList. apply writes asynchronously.
        mPrefs.edit().putString("control_apps", ArrayUtils.collToStr(mControlApps)).apply();
    }

    public boolean autoFreeze(Context context) {
        // freezeList counts apps that end up frozen, including ones that were frozen already.
        // freezePkgList holds only the apps frozen in this pass, and only it goes into the
        // message. Example: three controlled apps, one already frozen, one in the foreground and
        // one frozen now: the message lists one app, and the method returns false because only two
        // of three are frozen.
        Dbg.print("自动冻结");
        List<String> freezeList = new ArrayList<>();
        String topPkg = null;
        // The top app is looked up only when the foreground exemption is on. Otherwise topPkg
        // stays null and the exemption branch below is never reached.
        if (Config.ignoreOnTopRunning) {
            topPkg = AppManager.getTopPackage(context);
        }
        Dbg.print("前台应用", topPkg);

        List<String> freezePkgList = new ArrayList<>();
        for (String pkg : mControlApps) {
            if (isPackageFreeze(pkg)) {
                freezeList.add(pkg);
            } else if (Config.ignoreOnTopRunning && pkg.equals(topPkg)) {
                // 跳过前台正在运行的程序
            } else if (Config.ignoreOnNotification
                    && (getNotificationApps().contains(pkg))) {
                // 跳过访问通知的程序
            } else if (freezePackage(pkg, true)) {
                freezeList.add(pkg);
                freezePkgList.add(pkg);
            }
        }
        //通知更新界面，但不一定冻结了
        GrayBoxManager.sendFreezeMsg(context, true, freezePkgList);
        return freezeList.size() == mControlApps.size();
    }

    public List<String> freezeAll(Context context) {
        return freezeAll(context, true);
    }

    public List<String> freezeAll(Context context, boolean sendMsg) {
        List<String> freezeList = new ArrayList<>();
        for (String pkg : mControlApps) {
            // A package is recorded as attempted whatever freezePackage returns, so the returned
            // list and the message can include apps that failed to freeze.
            if (!isPackageFreeze(pkg)) {
                freezePackage(pkg, true);
                freezeList.add(pkg);
            }
        }
        if (sendMsg) {
            GrayBoxManager.sendFreezeMsg(context, true, freezeList);
        }
        // The freeze service is updated even when no package changed.
        GrayBoxManager.updateFreezeService(context);
        return freezeList;
    }

    public void unfreeze(Context context, String pkg) {
        List<String> unfreezeList = new ArrayList<>();
        // If the package was not frozen, or unfreezing failed, no message is sent and the service
        // is left as it is.
        if (isPackageFreeze(pkg) && freezePackage(pkg, false)) {
            unfreezeList.add(pkg);
            //通知更新界面
            GrayBoxManager.sendFreezeMsg(context, false, unfreezeList);
            GrayBoxManager.updateFreezeService(context);
        }
    }

    public void unfreezeAll(Context context) {
        Dbg.print("灰箱应用：" + mControlApps.size());
        List<String> unfreezeList = new ArrayList<>();
        for (String pkg : mControlApps) {
            if (isPackageFreeze(pkg)) {
                if (freezePackage(pkg, false)) {
                    unfreezeList.add(pkg);
                }
            }
        }
        // The message is sent only when at least one app was unfrozen, but the freeze service is
        // updated in every case.
        if (unfreezeList.size() > 0) {
            //通知更新界面
            GrayBoxManager.sendFreezeMsg(context, false, unfreezeList);
        }
        GrayBoxManager.updateFreezeService(context);
    }

    /**
     * 完整恢复，所有已安装应用（自身除外）取消隐藏、停用和挂起
     *
     * @return 成功/失败应用包名
     */
    public Map<String, Collection<String>> restoreAllFull(Context context) {
        // Covers every installed package except this app, not only controlled apps. A hidden or
        // disabled package is first enabled, then unhidden through DevicePolicyManager, then
        // checked again; suspension is handled separately. A package fixed in one respect but not
        // the other can appear in both sets. Returns null when the installed list is unavailable.
        List<ApplicationInfo> applicationInfos = AppManager.getInstalledApplicationsEx();
        if (applicationInfos != null) {
            Set<String> success = new HashSet<>();
            Set<String> fail = new HashSet<>();
            for (ApplicationInfo info : applicationInfos) {
                if (PkgID.isSelf(info.packageName)) {
                    continue;
                }
                if (isPackageHidden(info.packageName)) {
                    disablePackage(info.packageName, false);
                    hidePackagePMS(info.packageName, false);

                    if (!isPackageHidden(info.packageName)) {
                        success.add(info.packageName);
                    } else {
                        fail.add(info.packageName);
                    }
                }
                if (AppManager.isPackageSuspend(info.packageName)) {
                    if (suspendPackage(info.packageName, false)) {
                        success.add(info.packageName);
                    } else {
                        fail.add(info.packageName);
                    }
                }
            }
            Map<String, Collection<String>> result = new HashMap<>();
            result.put("success", success);
            result.put("failure", fail);
            return result;
        }
        return null;
    }

    /**
     * 完整恢复已添加灰箱管理的应用
     *
     * @return 成功/失败应用包名
     */
    public Map<String, Collection<String>> restoreGrayBoxApps(Context context) {
        // Same steps as restoreAllFull but over the controlled apps. The installed list is fetched
        // only so that null can be returned when it is unavailable.
        List<ApplicationInfo> applicationInfos = AppManager.getInstalledApplicationsEx();
        if (applicationInfos != null) {
            Set<String> success = new HashSet<>();
            Set<String> fail = new HashSet<>();
            for (String pkg : getControlApps()) {
                if (isPackageHidden(pkg)) {
                    disablePackage(pkg, false);
                    hidePackagePMS(pkg, false);

                    if (!isPackageHidden(pkg)) {
                        success.add(pkg);
                    } else {
                        fail.add(pkg);
                    }
                }
                if (AppManager.isPackageSuspend(pkg)) {
                    if (suspendPackage(pkg, false)) {
                        success.add(pkg);
                    } else {
                        fail.add(pkg);
                    }
                }
            }
            Map<String, Collection<String>> result = new HashMap<>();
            result.put("success", success);
            result.put("failure", fail);
            return result;
        }
        return null;
    }

    public boolean isAllFreeze() {
        // True when every controlled app reads as frozen; also true when no apps are controlled.
        for (String pkg : mControlApps) {
            if (!isPackageFreeze(pkg)) {
                return false;
            }
        }
        return true;
    }

    public List<SafeSwitch> getDisabledBaseSwitches() {
        // Non-owners get null, not an empty list. The three ids are always added by
        // makeSafeSwitches, so these map lookups find switch objects.
        if (!isDeviceOwner()) {
            return null;
        }

        Set<String> restrictions = getUserRestrictions();
        List<SafeSwitch> result = new ArrayList<>();

        String[] switchIds = {
                "no_install_apps",
                "no_factory_reset",
                "no_debugging_features"
        };

        for (int i = 0; i < switchIds.length; i++) {
            String str = switchIds[i];
            if (restrictions.contains(str)) {
                result.add(mSwitchMap.get(str));
            }
        }

        return result;
    }

    public boolean setDelegatedScope(String pkg, String scope, boolean grant) {
        // Same read-modify-write pattern as setControlDisabledPackage, applied to the delegation
        // scopes of one package.
        List<String> scopes = getDelegatedScopes(pkg);
        if (grant) {
            if (scopes == null) {
                scopes = new ArrayList<>();
            }
            if (!scopes.contains(scope)) {
                scopes.add(scope);
                return setDelegatedScopes(pkg, scopes);
            }
            return true;
        } else {
            if (scopes != null && scopes.contains(scope)) {
                scopes.remove(scope);
                return setDelegatedScopes(pkg, scopes);
            }
            return true;
        }
    }

    @Override
    public boolean hasUserRestrictions(String key) {
        // In this class getUserRestrictions always returns a set, and the set is empty after a
        // failure, so a failed read reports the restriction as not set.
        Set<String> items = getUserRestrictions();
        return items != null && items.contains(key) ;
    }

    @Override
    public boolean setUserRestrictions(String key, boolean set) {
        // In this class the restriction itself is not applied and false is returned. Only the
        // camera shortcut is relabelled, offering the opposite of the requested state. A null key
        // returns false before that step.
        if (key == null) {
            return false;
        }
        if (key.equals("no_camera")) {
            updateCameraShortcut(GlobalHelper.getContext(), !set);
        }
        return false;
    }

    public boolean isExtendedRestriction(String key) {
        // The ex_ ids are the two switches that getUserRestrictions derives from screen-capture
        // and status-bar state rather than from the user-restriction bundle.
        return key != null && key.startsWith("ex_");
    }

    public static List<SafeSwitch> makeSafeSwitches() {
        // Ids are user-restriction keys, except for the ex_ ones. An entry is added only when the
        // device's SDK level supports it, so the list and mSwitchMap differ between Android
        // versions.
        List<SafeSwitch> list = new ArrayList<>();

        list.add(new SafeSwitch("no_install_apps", "不允许安装应用"));
        list.add(new SafeSwitch("no_uninstall_apps", "不允许卸载应用"));

        list.add(new SafeSwitch("no_control_apps",
                "不允许应用控制",
                "应用无法停止、卸载和清除数据"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            list.add(
                    new SafeSwitch("disallow_config_default_apps",
                            "不允许修改默认应用"));
        }
        list.add(new SafeSwitch("no_factory_reset", "不允许恢复出厂设置"));
        list.add(new SafeSwitch("no_debugging_features",
                "不允许开发者调试",
                "关闭开发者模式和USB调试"));
        list.add(new SafeSwitch("no_usb_file_transfer", "不允许USB文件传输"));

        list.add(new SafeSwitch("no_physical_media",
                "不允许外部SD卡",
                "禁止使用TF卡、U盘等存储介质"));
        list.add(new SafeSwitch("ex_disallow_status_bar", "不允许状态栏下拉", true));
        list.add(new SafeSwitch("ex_disallow_capture_screen", "不允许截屏录屏", true));
        list.add(new SafeSwitch("no_safe_boot", "不允许安全模式"));
        list.add(new SafeSwitch("no_share_location", "不允许共享位置"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_config_location", "不允许配置位置"));
        }

        list.add(new SafeSwitch("no_install_unknown_sources", "不允许安装未知应用"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(new SafeSwitch(
                    "no_install_unknown_sources_globally",
                    "不允许全局安装未知应用"));
        }

        list.add(new SafeSwitch("no_camera", "不允许使用摄像头"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(new SafeSwitch("disallow_camera_toggle", "不允许切换摄像头"));
        }


        list.add(new SafeSwitch("no_config_wifi", "不允许配置WIFI"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(new SafeSwitch("no_add_wifi_config", "不允许添加WIFI配置"));
            list.add(new SafeSwitch("no_wifi_direct", "不允许WIFI直连"));
            list.add(new SafeSwitch("no_change_wifi_state", "不允许修改WIFI状态"));
            list.add(new SafeSwitch("no_wifi_tethering", "不允许使用WIFI热点"));
        }
        list.add(new SafeSwitch("no_config_mobile_networks", "不允许配置移动网络"));

        list.add(new SafeSwitch("no_outgoing_calls", "不允许拨打电话"));
        list.add(new SafeSwitch("no_sms", "不允许使用短信"));

        list.add(new SafeSwitch("no_data_roaming", "不允许数据漫游"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_airplane_mode", "不允许飞行模式"));
        }
        list.add(new SafeSwitch("no_network_reset", "不允许重置网络设置"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.add(new SafeSwitch("no_bluetooth", "不允许使用蓝牙"));
            list.add(new SafeSwitch("no_config_bluetooth", "不允许配置蓝牙"));
            list.add(new SafeSwitch("no_bluetooth_sharing", "不允许蓝牙共享"));
        }

        //壁纸设置
        list.add(new SafeSwitch("no_set_wallpaper", "不允许设置壁纸"));

        list.add(new SafeSwitch("no_adjust_volume", "不允许调整音量"));
        list.add(new SafeSwitch("no_unmute_microphone", "不允许取消静音"));
        list.add(new SafeSwitch("disallow_unmute_device", "不允许设备取消静音"));
        list.add(new SafeSwitch("disallow_microphone_toggle", "不允许切换麦克风"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_config_brightness", "不允许修改系统亮度"));
        }

        list.add(new SafeSwitch("no_config_credentials", "不允许配置用户凭据"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_config_date_time", "不允许修改日期时间"));
            list.add(new SafeSwitch("no_config_locale", "不允许修改语言和区域"));
            list.add(new SafeSwitch("no_config_screen_timeout", "不允许修改待机时长"));
        }

        list.add(new SafeSwitch("no_create_windows", "不允许创建窗口"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_system_error_dialogs", "不允许显示系统错误对话框"));
        }
        list.add(new SafeSwitch("no_config_tethering", "不允许网络共享"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(new SafeSwitch("disallow_config_private_dns", "不允许私有DNS"));
        }
        list.add(new SafeSwitch("no_config_vpn", "不允许配置VPN"));

        list.add(new SafeSwitch("no_add_user", "不允许添加用户"));
        list.add(new SafeSwitch("no_remove_user", "不允许删除用户"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_user_switch", "不允许切换用户"));
        }
        list.add(new SafeSwitch("no_modify_accounts", "不允许修改账号"));
        list.add(new SafeSwitch("no_set_user_icon", "不允许设置用户图标"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new SafeSwitch("no_unified_password", "不允许统一密码"));
            list.add(new SafeSwitch("no_printing", "不允许打印机"));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(new SafeSwitch("no_content_capture", "不允许获取屏幕内容"));
        }
        list.add(new SafeSwitch("no_run_in_background", "不允许用户后台运行"));
        list.add(new SafeSwitch("no_outgoing_beam", "不允许Beam"));
        list.add(new SafeSwitch("disallow_biometric", "不允许生物识别"));

        //android彩蛋
        list.add(new SafeSwitch("no_fun", "不允许Android彩蛋"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            list.add(new SafeSwitch("no_ultra_wideband_radio", "不允许使用UWB超宽带"));
        }

        return list;
    }

    public static List<SafeSwitch> makeSwitchListFromIds(List<String> disabled) {
        List<SafeSwitch> result = new ArrayList<>();
        // Ids that have no switch on this SDK level are skipped silently; the result keeps the
        // order of the input ids.
        for (String key : disabled) {
            SafeSwitch item = getSwitchMap().get(key);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<DelegationScope> makeDelegationScopeList() {
        // Pairs each display name with a DevicePolicyManager delegation constant, in the form
        // setDelegatedScope accepts.
        List<DelegationScope> list = new ArrayList<>();

        list.add(new DelegationScope("应用限制", DevicePolicyManager.DELEGATION_APP_RESTRICTIONS));
        list.add(new DelegationScope("权限管理", DevicePolicyManager.DELEGATION_PERMISSION_GRANT));
        list.add(new DelegationScope("阻止卸载", DevicePolicyManager.DELEGATION_BLOCK_UNINSTALL));
        list.add(new DelegationScope("挂起和隐藏应用", DevicePolicyManager.DELEGATION_PACKAGE_ACCESS));
        list.add(new DelegationScope("安装证书", DevicePolicyManager.DELEGATION_CERT_INSTALL));
        list.add(new DelegationScope("选择证书", DevicePolicyManager.DELEGATION_CERT_SELECTION));
        list.add(new DelegationScope("启用系统应用", DevicePolicyManager.DELEGATION_ENABLE_SYSTEM_APP));
        list.add(new DelegationScope("安装存在应用", DevicePolicyManager.DELEGATION_INSTALL_EXISTING_PACKAGE));
        list.add(new DelegationScope("保持卸载应用", DevicePolicyManager.DELEGATION_KEEP_UNINSTALLED_PACKAGES));
        list.add(new DelegationScope("网络日志", DevicePolicyManager.DELEGATION_NETWORK_LOGGING));

        return list;
    }

    /**
     * 初始化持久化存储
     */
    public static void initStorage(Context context) {
        // Passes the application context, so what Config keeps is not tied to the caller's
        // lifetime.
        Config.init(context.getApplicationContext());
    }

    public List<PermissionPolicy> getAppPermissionPolicyList(Context context,
                                                             String packageName,
                                                             boolean fineGrained) {
        List<PermissionPolicy> list = new ArrayList<>();

        List<String> permList = PermissionHelper.getDangerousPermissionList(context,
                packageName);

        if (fineGrained) {//细分的
            // Fine-grained mode builds one entry per dangerous permission, all with index 0. It
            // then sorts by name with a Chinese-locale Collator, so the order follows that
            // locale's collation rather than code points.
            for (final String perm : permList) {
                PermissionPolicy policy = new PermissionPolicy();
                policy.permissions = new String[]{perm};
                policy.desc = AppManager.getPermissionSummaryName(perm);
                policy.state = makePermissionPolicyState(packageName, perm);
                policy.name = PermissionPolicy.getSimpleName(perm, false);
                policy.index = 0;
                list.add(policy);
            }
            Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(list, new Comparator<PermissionPolicy>() {
                @Override
                public int compare(PermissionPolicy p1, PermissionPolicy p2) {
                    return collator.compare(p1.name, p2.name);
                }
            });
        } else {
            // Grouped mode: a permission with no group is keyed by its own name and becomes a
            // one-item group; the others gather under their group name without duplicates.
            Map<String, List<String>> permGroupMap = new HashMap<>();
            for (final String perm : permList) {
                String groupName = PermissionHelper.getPermissionGroupByPermissionNameNotNull(perm);
                if (groupName == null) {
                    permGroupMap.put(perm, ArrayUtils.newArrayList(perm));
                } else {
                    List<String> permGroup = permGroupMap.get(groupName);
                    if (permGroup == null) {
                        permGroup = new ArrayList<>();
                        permGroupMap.put(groupName, permGroup);
                    }
                    if (!permGroup.contains(perm)) {
                        permGroup.add(perm);
                    }
                }
            }
            for (Map.Entry<String, List<String>> entry : permGroupMap.entrySet()) {
                List<String> plist = entry.getValue();
                PermissionPolicy vpolicy = new PermissionPolicy();
                // Every map value is created holding one permission, so this check always passes
                // for the groups built above.
                if (CollectionTk.has(plist)) {
                    vpolicy.permissions = new String[plist.size()];

                    PermissionName pn = PermissionHelper.permissionGroupToName(entry.getKey());
                    if (pn != null) {
                        vpolicy.name = pn.name;
                        vpolicy.index = pn.sort;
                    } else {
                        vpolicy.name = PermissionPolicy.getSimpleName(entry.getKey(), true);
                        // A group with no PermissionName mapping gets index 1000 and a name
                        // derived from its key, so it sorts after any mapped group whose sort
                        // value is lower.
                        vpolicy.index = 1000;
                    }

                    plist.toArray(vpolicy.permissions);

                    // 组内状态优先级：强制授予 > 强制拒绝 > 默认允许
                    boolean granted = false;
                    // Worked case: states STATE_DENY and then STATE_ALLOW first set STATE_DENY
                    // inside the loop, then record the default allow, and the group ends as
                    // STATE_ALLOW. STATE_DENY is kept only when no member is allowed or
                    // policy-denied. A STATE_POLICY_ALLOW member stops the scan at once.
                    boolean hasRejected = false;
                    boolean hasDefaultAllow = false;
                    for (String perm : vpolicy.permissions) {
                        int state = makePermissionPolicyState(packageName, perm);
                        if (state == PermissionPolicy.STATE_POLICY_ALLOW) {
                            vpolicy.state = PermissionPolicy.STATE_POLICY_ALLOW;
                            granted = true;
                            break;
                        } else if (state == PermissionPolicy.STATE_POLICY_DENY) {
                            hasRejected = true;
                        } else if (state == PermissionPolicy.STATE_ALLOW) {
                            hasDefaultAllow = true;
                        } else if (state == PermissionPolicy.STATE_DENY) {
                            vpolicy.state = PermissionPolicy.STATE_DENY;
                        }
                    }
                    if (!granted) {
                        if (hasRejected) {
                            vpolicy.state = PermissionPolicy.STATE_POLICY_DENY;
                        } else if (hasDefaultAllow) {
                            vpolicy.state = PermissionPolicy.STATE_ALLOW;
                        }
                    }
                    list.add(vpolicy);
                }
            }
            //排序
            Collections.sort(list, new Comparator<PermissionPolicy>() {
                @Override
                public int compare(PermissionPolicy p1, PermissionPolicy p2) {
                    // Ascending by index. Collections.sort is stable, so groups with equal index
                    // keep their HashMap iteration order.
                    return p1.index - p2.index;
                }
            });

        }

        return list;
    }

    // 状态：0未知，1默认允许，2未授予，3强制授予，4强制拒绝
    private int makePermissionPolicyState(String packageName, String permission) {
        // A forced policy state takes precedence. Only when the grant state is neither GRANTED nor
        // DENIED is the runtime grant read from PackageManager, and an exception there yields 0.
        int result = getPermissionGrantState(packageName, permission);
        if (result == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
            return PermissionPolicy.STATE_POLICY_ALLOW;
        } else if (result == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED) {
            return PermissionPolicy.STATE_POLICY_DENY;
        }

        try {
            result = mPackageManager.checkPermission(permission, packageName);
        } catch (Exception th) {
            th.printStackTrace();
            return 0;
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            return PermissionPolicy.STATE_ALLOW;
        } else {
            return PermissionPolicy.STATE_DENY;
        }
    }

    // 按权限状态设置授予状态
    public boolean setPermissionPolicyState(String packageName, String perm, int state) {

        // STATE_ALLOW and STATE_DENY force the grant or the denial and then set DEFAULT, which
        // lifts the policy lock after the change. Because of &&, the reset is skipped when the
        // first call fails. The two policy states leave the lock in place. Unknown states return
        // false.
        Dbg.print("setPermissionPolicyState", packageName, perm, state);
        switch (state) {
            case PermissionPolicy.STATE_ALLOW:
                return setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                        && setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
            case PermissionPolicy.STATE_DENY:
                return setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
                        && setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
            case PermissionPolicy.STATE_POLICY_ALLOW:
                return setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            case PermissionPolicy.STATE_POLICY_DENY:
                return setPermissionGrantState(packageName,
                        perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

        }

        return false;
    }


    //检测应用签名
    public static boolean isSignatureOk(Context context) {
        // Compares the SHA-256 signing digest from AppManager with a fixed hex constant, ignoring
        // case. A missing package, a null digest or any exception gives false.
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String sign = AppManager.getSignByPackageInfo(info, "SHA-256");
            if (sign != null && sign.equalsIgnoreCase("A1BEBD43805EEBED031F9DCE9E1F21F1389B9A598DEFB6F94AA26C48A93CEE9E")) {
                return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return false;
    }


    public void execAsync(final String cmd) {
        // Each call starts its own thread. The command's output is discarded, and separate calls
        // may finish in any order.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                SafeManager.this.exec(cmd);
            }
        };
        thread.start();
    }

    public static ExecutorService getFreezeThread() {
        if (mFreezeThread == null) {
            mFreezeThread =
                    Executors.newFixedThreadPool(1);
        }
        return mFreezeThread;
    }

    public static boolean isMustApp(String pkg) {
        // Null is never a must-keep app. The set does not change after static initialisation.
        return pkg != null && mMustApps.contains(pkg);
    }

    private static String[] makeMustSystemApps() {
        // Chooses a vendor package list by case-insensitive brand match, or returns null for other
        // brands, which the static block then skips.
        String[] mustApps = null;
        String brand = DeviceUtils.getBrand();
        if (brand.equalsIgnoreCase("HUAWEI")) {
            mustApps = new String[]{
                    "com.huawei.hwid",
                    "com.huawei.iaware",
                    "com.huawei.systemserver",
                    "com.huawei.android.hwouc",
                    "com.huawei.systemmanager",
                    "com.huawei.android.launcher",
                    "com.huawei.android.hwupgradeguide",
                    "com.huawei.contacts"
            };
        } else if (brand.equalsIgnoreCase("HONOR")) {
            mustApps = new String[]{
                    "com.hihonor.iaware",
                    "com.hihonor.id",
                    "com.hihonor.systemserver",
                    "com.hihonor.android.hwouc",
                    "com.hihonor.systemmanager",
                    "com.hihonor.android.launcher",
                    "com.hihonor.android.hwupgradeguide",
                    "com.hihonor.contacts"
            };
        } else if (brand.equalsIgnoreCase("XIAOMI") || brand.equalsIgnoreCase("REDMI")) {
            mustApps = new String[]{
                    "com.miui.securitymanager",
                    "com.miui.home"
            };
        }
        return mustApps;
    }

    /**
     * 进入和退出管控模式
     *
     * @param context 上下文
     * @param enter   是否进入
     */
    public void enterControlMode(Context context, boolean enter) {
        // On entering, turnOff runs for each stored function on a background thread, so this
        // method returns before those calls finish. Restriction switches are applied synchronously
        // against one snapshot of current restrictions taken before any change. Example on exit:
        // switches a and b are both set and b is in mUserDisabledSwitches, so only a is cleared.
        Dbg.print("enterControlMode", enter);
        // 禁用Fun功能
        if (enter && mControlModeFuns.size() > 0) {
            Dbg.print("管控功能数量=" + mControlModeFuns.size());
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Set<String> funs = mControlModeFuns;
                    for (String item : funs) {
                        SafeManager.this.turnOff(item);
                    }
                }
            }.start();
        }
        // 禁用base功能
        if (mControlModeSwitches.size() > 0) {
            Set<String> cm = getUserRestrictions();

            if (enter) {
                for (String str : mControlModeSwitches) {
                    if (!cm.contains(str)) {// 限制添加
                        setUserRestrictions(str, true);
                    }
                }
            } else {
                for (String str : mControlModeSwitches) {
                    if (!mUserDisabledSwitches.contains(str) && cm.contains(str)) {
                        setUserRestrictions(str, false);
                    }
                }
            }
        }

        // The control shortcut is relabelled to offer the opposite of the new state.
        updateControlShortcut(context, !enter);
    }

    public void switchControlMode(Context context, boolean controlMode, boolean update) {
        // The mode is saved in Config before the switches are applied, so the new mode stays saved
        // even if enterControlMode fails part way.
        Config.controlMode = controlMode;
        Config.save(context.getString(R.string.key_control_mode), controlMode);
        enterControlMode(context, controlMode);

        if (update) {
            GrayBoxManager.getInstance().updateControlService(context);
        }
    }

    public static boolean isControlMode() {
        return Config.controlMode;
    }

    public static boolean isLockEnterControlMode() {
        return Config.lockEnterControlMode;
    }

    public void turnOff(String id) {
        turnFun(id, false);
    }

    public boolean isControlModeSwitch(String feature) {
        return feature != null && mControlModeSwitches.contains(feature);
    }

    public boolean isControlModeSwitchDisabled() {
        // In shell mode with any control functions set, returns false at once. Otherwise it
        // returns false as soon as a control-mode restriction is found unset, and true when all of
        // them are set or there are none. Example: switches [a, b] with only a set gives false.
        if (!mControlModeFuns.isEmpty() && GrayBoxManager.isShellModeEnabled()) {
            return false;
        }

        if (!mControlModeSwitches.isEmpty()) {
            Set<String> userState = getUserRestrictions();
            for (String item : mControlModeSwitches) {
                if (userState != null  && !userState.contains(item)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void setControlModeSwitches(List<String> controlModeSwitches) {
        mControlModeSwitches.clear();
        if (controlModeSwitches != null) {
            mControlModeSwitches.addAll(controlModeSwitches);
        }
        // Persisted in the same string form that init reads back with ArrayUtils.strToList.
        mPrefs.edit().putString("control_mode_switches", ArrayUtils.collToStr(mControlModeSwitches)).apply();
    }

    public void setControlModeFuns(Collection<String> controlModeFuns) {
        mControlModeFuns.clear();
        if (controlModeFuns != null) {
            mControlModeFuns.addAll(controlModeFuns);
        }
        // The live set is handed to putStringSet; init reads it back with getStringSet.
        mPrefs.edit().putStringSet("control_mode_funs", mControlModeFuns).apply();
    }

    public void updateUserSwitch(String key, boolean disabled) {
        // Records restrictions that enterControlMode leaves in place when control mode is exited,
        // and persists the set at once.
        if (disabled) {
            mUserDisabledSwitches.add(key);
        } else {
            mUserDisabledSwitches.remove(key);
        }
        mPrefs.edit().putStringSet("user_disabled_switches", mUserDisabledSwitches).apply();
    }


    public boolean disableInstallApps(boolean disable) {
        return setUserRestrictions("no_install_apps", disable);
    }

    public boolean disableDeleteApps(boolean disable) {
        return setUserRestrictions("no_uninstall_apps", disable);
    }

    public boolean isDisableInstallApps() {
        return hasUserRestrictions("no_install_apps");
    }

    public boolean isDisableDeleteApps() {
        return hasUserRestrictions("no_uninstall_apps");
    }

    public void initService(Context context) {
        //启动锁屏冻结服务
        if (GrayBoxManager.getInstance().isNeedAutoFreeze()) {
            GrayBoxManager.startGrayBoxService(context.getApplicationContext());
        }

        //启动自动加入灰箱服务
        if (GrayBoxManager.isAutoAddToBox()) {
            GrayBoxManager.startPackageService(context.getApplicationContext());
        }

        //启动管控模式服务
        if (GrayBoxManager.isNeedControlMode()) {
            GrayBoxManager.startControlModeService(context.getApplicationContext());
        }
    }

    //是否开启无障碍快捷功能
    public boolean isShortcutEnabled(Context context) {
        // The setting must exactly equal this package name, a slash and the fully qualified
        // ShortcutAccessibilityService class name; any other target, or a missing value, reads as
        // disabled.
        String str = SystemSettings.getSecureString(context,
                "accessibility_shortcut_target_service");
        return str != null && str.equals(context.getPackageName() + "/"
                + ShortcutAccessibilityService.class.getName());
    }

    public boolean isShortcutFullEnabled(Context context) {
        int code = SystemSettings.getSecureInt(context,
                "accessibility_shortcut_enabled");

        // Also requires the accessibility_shortcut_enabled secure setting to equal 1.
        return code == 1 && isShortcutEnabled(context);
    }

    public void setShortcutEnabled(boolean enabled) {
        String cmd;
        // Enabling writes four secure settings through exec, one shell command each: the shortcut
        // is allowed on the lock screen, the target service is set, the dialog is marked as shown,
        // and the shortcut is turned on. Disabling only clears the target; the other three
        // settings keep their values.
        if (enabled) {
            cmd = "settings put secure accessibility_shortcut_on_lock_screen 1";
            exec(cmd);
            cmd = "settings put secure accessibility_shortcut_target_service " + PkgID.getMe()
                    + "/" + ShortcutAccessibilityService.class.getName();
            exec(cmd);
            cmd = "settings put secure accessibility_shortcut_dialog_shown 1";
            exec(cmd);
            cmd = "settings put secure accessibility_shortcut_enabled 1";
            exec(cmd);
        } else {
            cmd = "settings put secure accessibility_shortcut_target_service \"\"";
            exec(cmd);
        }
    }


    @Override
    public boolean freezePackage(String pkg, boolean freeze) {
        // Config.keepAppInDesktop picks the mechanism: suspension when it is set, hiding
        // otherwise. On unfreeze, each branch first clears the other mechanism's state. Because &=
        // does not short-circuit, the main call still runs after a failed first step, but the
        // result stays false.
        Dbg.print("freezePackage", pkg, freeze);
        boolean result = true;
        if (Config.keepAppInDesktop) {
            //解冻时先取消隐藏
            if (!freeze && isPackageHidden(pkg)) {
                result = hidePackage(pkg, false);
            }
            //隔离控制
            result &= suspendPackage(pkg, freeze);

            //设置图标状态
            if (result) {
                ShortcutHelper.updateAppShortcutIcon(GlobalHelper.getContext(), pkg, freeze);
            }
        } else {
            //挂起状态下解冻，去掉冻结状态
            if (!freeze && AppManager.isPackageSuspend(pkg)) {
                result = suspendPackage(pkg, false);
            }

            //如果冻结，先设置图标再隐藏
            if (freeze) {
                ShortcutHelper.updateAppShortcutIcon(GlobalHelper.getContext(), pkg, true);
            }
            //隐藏控制
            result &= hidePackage(pkg, freeze);

            //设置图标状态
            if (!freeze && result) {
                // The normal icon is restored only after a successful unhide.
                ShortcutHelper.updateAppShortcutIcon(GlobalHelper.getContext(), pkg, false);
            }
        }
        return result;
    }

    public boolean freeze(Context context, String pkg) {
        // Success is judged by re-reading the frozen state, not by freezePackage's result, so an
        // app that was already frozen also counts as success and triggers the message.
        freezePackage(pkg, true);
        if (isPackageFreeze(pkg)) {
            GrayBoxManager.sendFreezeMsg(context, true,
                    ArrayUtils.newArrayList(pkg));
            GrayBoxManager.updateFreezeService(context, null);
            return true;
        }

        return false;
    }

    // 独立设置冻结状态，隐藏、挂起二选一
    public boolean freezePackageOnly(String pkg, boolean freeze) {
        // When freezing, state left by the mechanism not in use is cleared first, so the package
        // ends hidden or suspended but not both. Unfreezing goes straight to freezePackage, which
        // clears the other state itself.
        if (freeze) {
            if (Config.keepAppInDesktop) {
                if (isPackageHidden(pkg)) {
                    hidePackage(pkg, false);
                }
            } else {
                if (AppManager.isPackageSuspend(pkg)) {
                    suspendPackage(pkg, false);
                }
            }
        }
        return freezePackage(pkg, freeze);
    }


    //是否冻结
    public static boolean isPackageFreeze(String pkg) {
        // A package counts as frozen when it is hidden, disabled (through isPackageHidden) or
        // suspended.
        return isPackageHidden(pkg) || AppManager.isPackageSuspend(pkg);
    }

    public boolean hasControlApps() {
        return CollectionTk.has(getControlApps());
    }

    public void resetFreezeControlApps(boolean freeze) {
        // Moves frozen controlled apps between mechanisms. With true, hidden or disabled apps are
        // unhidden and then suspended; with false, suspended apps are unsuspended and then hidden.
        // Apps not in the source state are left alone, and results are not checked.
        for (String pkg : mControlApps) {
            if (freeze) {
                if (isPackageHidden(pkg)) {
                    hidePackage(pkg, false);// 先恢复状态
                    suspendPackage(pkg, true);
                }
            } else {
                if (AppManager.isPackageSuspend(pkg)) {
                    suspendPackage(pkg, false);// 先恢复状态
                    hidePackage(pkg, true);
                }
            }
        }
    }

    // 赋予自身权限
    public void setAllowSelfPermission(String perm) {
        allowPermission(PkgID.getMe(), perm, true);
    }

    public void allowPermission(String pkg, String perm, boolean allow) {
        // A device owner sets STATE_ALLOW, which forces and then lifts the grant, or
        // STATE_POLICY_DENY, which keeps a locked denial. Without device owner, a plain grant or
        // revoke is used.
        if (isDeviceOwner()) {
            // 1：默认允许，4：强制拒绝
            setPermissionPolicyState(pkg, perm, allow ? PermissionPolicy.STATE_ALLOW : PermissionPolicy.STATE_POLICY_DENY);
        } else {
            setPackagePermission(pkg, perm, allow);
        }
    }

    public static boolean isPackageHidden(String pkg) {
        // A disabled package is treated as hidden, so the unfreeze and restore paths enable it as
        // well as unhide it.
        return AppManager.isPackageHidden(pkg) || AppManager.isPackageDisabled(pkg);
    }

    public void setPackagePermission(String pkg, String perm, boolean grant) {
        if (grant) {
            grantPermission(pkg, perm);
        } else {
            revokePermission(pkg, perm);
        }
    }

    @Override
    public Set<String> getUserRestrictions() {
        // Starts from the device-owner restriction bundle, falling back to UserManager when this
        // app is not owner or that bundle is null; only keys whose value is true are kept. Any
        // exception is logged, and whatever was collected up to that point is returned, never
        // null.
        Set<String> result = new HashSet<>();
        try {
            Bundle bundle = null;
            if (isDeviceOwner()) {
                bundle = mPolicyManager.getUserRestrictions(mAdmin);
            }
            if (bundle == null) {
                bundle = GlobalManager.getUserManager().getUserRestrictions();
            }
            for (String s : bundle.keySet()) {
                if (bundle.getBoolean(s)) {
                    result.add(s);
                }
            }
            // The two ex_ ids come from other sources: screen-capture state from
            // DevicePolicyManager, and status-bar state from DevicePolicyManager from
            // UPSIDE_DOWN_CAKE on, or from the disallow_status_bar preference before that.
            if (mPolicyManager.getScreenCaptureDisabled(mAdmin)) {
                result.add("ex_disallow_capture_screen");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (mPolicyManager.isStatusBarDisabled()) {
                    result.add("ex_disallow_status_bar");
                }
            } else {
                if (mPrefs.getBoolean("disallow_status_bar", false)) {
                    result.add("ex_disallow_status_bar");
                }
            }

        } catch (Throwable th) {
            logErr("getUserRestrictions", th);
        }
        return result;
    }

    private static Map<String, String> getOpstrListByClass(Class clazz) {
        // Collects public static final String fields whose names start with OPSTR_, mapping field
        // name to value and skipping null values. A reflection failure ends the scan and returns
        // what was gathered so far.
        Map<String, String> result = new HashMap<>();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    if (field.getType() == String.class) {
                        String name = field.getName();
                        if (name.startsWith("OPSTR_")) {
                            String val = (String) field.get(null);
                            if (val != null) {
                                result.put(name, val);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {

        }
        return result;
    }

    private static Map<String, Integer> getOpListByClass(Class clazz) {
        // Same scan for int constants named OP_*; OPSTR_ names do not match this prefix. A failure
        // also returns a partial map.
        Map<String, Integer> result = new HashMap<>();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    if (field.getType() == int.class) {
                        String name = field.getName();
                        if (name.startsWith("OP_")) {
                            int val = (int) field.get(null);
                            result.put(name, val);
                        }
                    }
                }
            }
        } catch (Throwable th) {

        }
        return result;
    }

    public List<AppOp> getAppOpList(Context context, String packageName) {
        // Builds one AppOp per OPSTR_ constant. Framework constants win, and AppOpsManagerEx only
        // adds names the framework lacks.
        Dbg.print("运行时OP=" + AppOpsManagerEx.RUNTIME_PERMISSION_OPS.length);
        List<AppOp> result = new ArrayList<>();
        List<String> runtimeOps = new ArrayList<>(Arrays.asList(AppOpsManagerEx.RUNTIME_PERMISSION_OPS));
        try {
            Map<String, String> opstrMap = getOpstrListByClass(AppOpsManager.class);
            for (Map.Entry<String, String> en : getOpstrListByClass(AppOpsManagerEx.class).entrySet()) {
                if (!opstrMap.containsKey(en.getKey())) {
                    opstrMap.put(en.getKey(), en.getValue());
                }
            }
            Map<String, Integer> opMap = getOpListByClass(AppOpsManager.class);
            for (Map.Entry<String, Integer> en : getOpListByClass(AppOpsManagerEx.class).entrySet()) {
                if (!opMap.containsKey(en.getKey())) {
                    opMap.put(en.getKey(), en.getValue());
                }
            }

            // opToPermission is looked up by reflection. If the lookup fails, descriptions come
            // only from AppOpsManagerEx.mOpSummary.
            Method opToPermissionMethod = null;
            try {
                opToPermissionMethod = AppOpsManager.class.getMethod("opToPermission", int.class);
                opToPermissionMethod.setAccessible(true);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            for (Map.Entry<String, String> en : opstrMap.entrySet()) {
                String opstrName = en.getKey();
                String opstr = en.getValue();
                AppOp app = new AppOp();
                app.opstrName = opstrName;
                app.opstr = opstr;

                // Derives the numeric constant's name from the string constant's name:
                // "OPSTR_CAMERA".substring(5) is "_CAMERA", so opName becomes "OP_CAMERA". An op
                // with no matching OP_ constant keeps opName null and skips the permission lookup.
                String opName = "OP" + app.opstrName.substring(5);
                if (opMap.containsKey(opName)) {
                    Integer op = opMap.get(opName);
                    if (op != null) {
                        app.opName = opName;
                        app.op = op;
                    }
                }
                // 低16位为当前模式，高位为默认模式
                int state = getAppOpMode(packageName, opstr);
                // Example: a packed value of 0x00030001 gives mode 1 and default mode 3. The shift
                // is signed, so a negative packed value gives a negative default.
                app.mode = state & 0xffff;
                app.defaultMode = state >> 16;
                // isRuntime is true when the op string appears in
                // AppOpsManagerEx.RUNTIME_PERMISSION_OPS.
                app.isRuntime = runtimeOps.contains(opstr);

                if (app.opName != null && opToPermissionMethod != null) {
                    try {
                        String perm = (String) opToPermissionMethod.invoke(null, app.op);
                        if (perm != null) {
                            app.desc = AppManager.getPermissionSummaryName(perm);
                        }
                    } catch (Throwable th) {
                        // 忽略，使用内置描述
                    }
                }

                if (TextTk.isEmptyValue(app.desc)) {
                    app.desc = AppOpsManagerEx.mOpSummary.get(app.opstr);
                }
                result.add(app);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Sorted alphabetically by the OPSTR_ constant name.
        result.sort(new Comparator<AppOp>() {
            @Override
            public int compare(AppOp app1, AppOp app2) {
                if (app1.opstrName != null && app2.opstrName != null) {
                    return app1.opstrName.compareTo(app2.opstrName);
                }
                return 0;
            }
        });
        return result;
    }

    public static List<SysFun> makeSysFunList() {
        // Lists the system functions offered for switching off, each with its display text.
        List<SysFun> list = new ArrayList<>();
        list.add(new SysFun(SysFun.WIFI, "关闭WIFI"));
        list.add(new SysFun(SysFun.MOBILE_DATA, "关闭移动数据"));
        list.add(new SysFun(SysFun.BLUETOOTH, "关闭蓝牙"));
        list.add(new SysFun(SysFun.LOCATION, "关闭位置"));
        list.add(new SysFun(SysFun.NFC, "关闭NFC"));
        return list;
    }

    public static boolean isAdminMode() {
        return GrayBoxManager.isAdminModeEnabled();
    }

    @Override
    public boolean isFunTurnOn(String fun) {
        // In this class every function reads as off; the switch has no effect on the result.
        switch (fun) {
            case SysFun.WIFI:
                break;
        }
        return false;
    }

    @Override
    public boolean turnFun(String fun, boolean turnOn) {
        // In this class nothing changes and false is returned, so turnOff and the control-mode
        // functions do nothing unless a subclass overrides this method.
        return false;
    }

    public boolean isMasterVolumeMuted() {
        // In this class the device always reads as not muted, so setMuteShortcut labels the
        // shortcut to mute.
        return false;
    }

    public boolean setMasterVolumeMuted(boolean on) {
        return false;
    }

    /**
     * 全局静音
     *
     * @param on      静音
     */
    public boolean setGlobalMute(Context context, boolean on) {
        // The mute shortcut is relabelled from the requested state even when setMasterVolumeMuted
        // fails.
        boolean result = setMasterVolumeMuted(on);
        updateMuteShortcut(context, !on);
        return result;
    }

    public void setAppShortcutEnabled(Context context, boolean enabled) {
        // Enabling adds a shortcut for each controlled app. Disabling removes every shortcut whose
        // id starts with package_, whether or not its app is still controlled.
        if (enabled) {
            List<String> pkgs = getControlApps();
            for (String pkg : pkgs) {
                ShortcutHelper.addAppShortcut(context, pkg);
            }
        } else {
            //移除本服务下的应用快捷方式
            List<String> shortcuts = ShortcutHelper.getShortcutIds();
            if (shortcuts != null) {
                List<String> apps = new ArrayList<>();
                for (String shortcut : shortcuts) {
                    if (shortcut.startsWith("package_")) {
                        apps.add(shortcut);
                    }
                }
                ShortcutHelper.removeShortcuts(apps);
            }
        }
    }

    @Override
    public void initShellService(Context context) {
    }

    @Override
    public boolean disablePackage(String pkg, boolean disable) {
        if (disable) {
            // Runs pm through exec and reports success by checking the disabled state again, so
            // the result reflects the final state rather than the command's output.
            exec("pm disable-user " + pkg);
        } else {
            exec("pm enable " + pkg);
        }
        return AppManager.isPackageDisabled(pkg) == disable;
    }

    @Override
    public boolean hidePackagePMS(String pkg, boolean hide) {
        try {
            // Needs mAdmin to be an active admin. Any exception is logged and reported as false.
            return mPolicyManager.setApplicationHidden(mAdmin, pkg, hide);
        } catch (Throwable th) {
            logErr("hidePackagePMS", th);
        }
        return false;
    }

    @Override
    public boolean setDeviceOwner(boolean active) {
        return false;
    }

    @Override
    public boolean setBackupServiceEnabled(boolean enabled) {
        // From here to setLocationEnabled, except setOnShellServiceListener, the setters return
        // false and the getters return false, -1 or null in this class, without touching device
        // state.
        return false;
    }

    public boolean setPermissionPolicy(int policy) {
        return false;
    }

    public int getPermissionPolicy() {
        return -1;
    }

    public boolean setLockScreenInfo(String info) {
        return false;
    }

    public String getLockScreenInfo() {
        return null;
    }

    public boolean setOrganizationName(String name) {
        return false;
    }

    public String getOrganizationName() {
        return null;
    }

    public void setOnShellServiceListener(OnShellServiceListener onShellServiceListener) {
        this.onShellServiceListener = onShellServiceListener;
    }

    @Override
    public boolean isBackupServiceEnabled() {
        return false;
    }

    public boolean isLocationEnabled() {
        return false;
    }

    public boolean setLocationEnabled(boolean enabled) {
        return false;
    }

    public void restoreApps(Context context, List<String> pkgs) {
        // Only hidden or disabled packages are restored; suspended ones are left as they are. Apps
        // still hidden afterwards are left out of the message, and the message and service update
        // happen only when at least one app was restored.
        if (pkgs == null || pkgs.size() == 0) {
            return;
        }
        List<String> packages = new ArrayList<>();
        for (String pkg : pkgs) {
            if (isPackageHidden(pkg)) {
                disablePackage(pkg, false);
                hidePackagePMS(pkg, false);
                if (!isPackageHidden(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        if (packages.size() > 0) {
            //通知更新界面
            GrayBoxManager.sendFreezeMsg(context, false, packages);
            GrayBoxManager.updateFreezeService(context);
        }
    }

    @Override
    public String exec(String cmd, String workdir) {
        // Delegates to AdbShellHelper with the given working directory.
        return AdbShellHelper.exec(cmd, workdir);
    }

    public void updateAllShortcutIcons(Context context, int state) {
        // Applies one icon state to every app AppManager reports as frozen, not only the
        // controlled apps.
        ShortcutHelper.updateAppShortcutIcon(context,
                AppManager.getAllFreezeApps(), state);
    }

    public static void clearInstance() {
        // Clears the singleton without the class lock. The next getInstance builds a DpmManager
        // whatever the working mode is.
        instance = null;
    }

    public static Map<String, SafeSwitch> getSwitchMap() {
        // Returns the shared static map and list themselves, so changes made through them affect
        // every caller.
        return mSwitchMap;
    }


    public static List<SafeSwitch> getSwitches() {
        return mSwitches;
    }


    public ComponentName getAdmin() {
        return mAdmin;
    }


    // 被控制的应用
    public List<String> getControlApps() {
        // Returns the live list, not a copy. Changes made through it are not persisted until a
        // method here calls saveControlApps; the same holds for the control-mode and user-disabled
        // collections below.
        return mControlApps;
    }

    public Set<String> getControlModeFuns() {
        return mControlModeFuns;
    }

    public List<String> getControlModeSwitches() {
        return mControlModeSwitches;
    }


    // 托管设置接口
    public DevicePolicyManager getDpm() {
        // Gives callers direct DevicePolicyManager access, to be used with the admin component
        // from getAdmin.
        return mPolicyManager;
    }

    public Set<String> getNotificationApps() {
        // This class never adds to this set and only reads it in autoFreeze, so callers fill it
        // through the returned reference.
        return mNotificationApps;
    }

    public Set<String> getUserDisabledSwitches() {
        return mUserDisabledSwitches;
    }


}

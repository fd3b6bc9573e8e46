/*
 * Exposes device-owner policy controls through the SafeManager interface by calling
 * DevicePolicyManager with the inherited admin component, and prepares the adb script that makes
 * this app the device owner. Most setters return true only when the platform call did not throw,
 * and log the failure otherwise. Getters return null, false or -1 on failure or on too-old
 * platforms. The static helpers parse account and user listings into a command sequence for
 * setting the owner. They also write and verify the shell script at SH_PATH, which the constructor
 * refreshes on every construction.
 */
package com.jalvalin.graybox.safe;

import android.app.admin.DevicePolicyManager;
import android.app.admin.WifiSsidPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiSsid;
import android.os.Build;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.DeviceUtils;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.utils.FileUtils;
import com.jalvalin.graybox.utils.HashUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设备所有者模式
 */
public class DpmManager extends SafeManager {

    /**
     * Script location in the app's external files directory, so adb shell can read it without
     * root.
     */
    private static final String SH_PATH = "/sdcard/Android/data/com.jalvalin.graybox/files/set_dpm.sh";

    public static final String SET_DPM_COMMAND = "dpm set-device-owner com.jalvalin.graybox/.safe.DAReceiver";
    /**
     * Command the user runs from a computer to execute the exported script on the device.
     */
    public static final String SET_DPM_SH = "adb shell sh " + SH_PATH;

    /**
     * Package install and uninstall are delegated here rather than done through the policy
     * manager.
     */
    private InstallerManager mInstallerManager = new InstallerManager();

    /**
     * Builds the manager and rewrites the adb script if it is missing or its content no longer
     * matches what makeSHCommand produces now.
     */
    public DpmManager(Context context) {
        super(context);
        exportSetDpmSH(context);
    }

    @Override
    public void initManager(Context context) {
        super.initManager(context);
    }

    @Override
    public String getDeviceMac() {
        // The base lookup is tried first; the policy manager is only a fallback.
        String mac = super.getDeviceMac();
        if (!DeviceUtils.isInvalidMac(mac)) {
            return mac;
        }
        try {
            // getWifiMacAddress needs the device-owner role, so it is skipped otherwise; an
            // invalid address from either path ends in null.
            if (isDeviceOwner()) {
                mac = mPolicyManager.getWifiMacAddress(mAdmin);
                if (!DeviceUtils.isInvalidMac(mac)) {
                    return mac;
                }
            }
        } catch (Throwable ignore) {
            logErr("getDeviceMac", ignore);
        }
        return null;
    }

    @Override
    public boolean setDeviceOwner(boolean enable) {
        if (!enable) {
            // Clearing happens only when disabling, and super still runs in both cases, even if
            // clearing threw.
            try {
                mPolicyManager.clearDeviceOwnerApp(mPackageName);
            } catch (Throwable ignore) {
                logErr("setDeviceOwner", ignore);
            }
        }
        return super.setDeviceOwner(enable);
    }

    @Override
    public boolean suspendPackage(String pkgName, boolean suspended) {
        try {
            // True only means the call did not throw; the array of packages that could not be
            // suspended is not inspected.
            mPolicyManager.setPackagesSuspended(mAdmin, new String[]{pkgName}, suspended);
            return true;
        } catch (Throwable t) {
            logErr("suspendPackage", t);
            return false;
        }
    }

    @Override
    public void installPackage(String filePath) {
        // All optional install arguments are null and no completion listener is attached.
        mInstallerManager.installPackage(filePath, null, null, null, null);
    }

    /**
     * The flags, reason and location are not passed on. Only the listener reaches the installer.
     */
    @Override
    public void installPackage(String filePath, Integer flags, Integer installReason, Integer installLocation, OnPackageInstallListener listener) {
        mInstallerManager.installPackage(filePath, null, null, null, listener);
    }

    @Override
    public void deletePackage(String packageName) {
        // Uninstall flags are fixed at 0.
        mInstallerManager.deletePackage(packageName, 0);
    }

    @Override
    public boolean setUninstallBlocked(String packageName, boolean uninstallBlocked) {
        try {
            // Success is judged by reading the state back, so a call that returns normally but
            // leaves the state unchanged still yields false.
            mPolicyManager.setUninstallBlocked(mAdmin, packageName, uninstallBlocked);
            return uninstallBlocked == isUninstallBlocked(packageName);
        } catch (Throwable ignore) {
            logErr("setUninstallBlocked", ignore);
            return false;
        }
    }

    @Override
    public boolean isUninstallBlocked(String packageName) {
        try {
            return mPolicyManager.isUninstallBlocked(mAdmin, packageName);
        } catch (Throwable ignore) {
            logErr("isUninstallBlocked", ignore);
        }
        return false;
    }

    @Override
    public boolean setControlDisabledPackages(List<String> packages) {
        try {
            // Looked up by name at runtime; on platforms without this method getMethod throws and
            // the result is false.
            Method setUserControl = DevicePolicyManager.class.getMethod("setUserControlDisabledPackages", ComponentName.class, List.class);
            setUserControl.invoke(mPolicyManager, mAdmin, packages);
            Dbg.print("setControlDisabledPackages", ArrayUtils.collToStr(packages));
            return true;
        } catch (Throwable ignore) {
            logErr("setControlDisabledPackages", ignore);
            return false;
        }
    }

    @Override
    public List<String> getControlDisabledPackages() {
        try {
            Method getUserControl = DevicePolicyManager.class.getMethod("getUserControlDisabledPackages", ComponentName.class);
            // Unchecked cast of the reflective result; failure of lookup or call yields null
            // rather than an empty list.
            return (List<String>) getUserControl.invoke(mPolicyManager, mAdmin);
        } catch (Throwable ignore) {
            logErr("getControlDisabledPackages", ignore);
            return null;
        }
    }

    @Override
    public boolean hidePackage(String pkgName, boolean hidden) {
        try {
            return mPolicyManager.setApplicationHidden(mAdmin, pkgName, hidden);
        } catch (Throwable t) {
            logErr("hidePackage", t);
        }
        return false;
    }

    @Override
    public int getPermissionGrantState(String pkgName, String permName) {
        try {
            // -1 on failure lies outside the platform grant states DEFAULT 0, GRANTED 1 and DENIED
            // 2, so callers can tell an error apart.
            return mPolicyManager.getPermissionGrantState(mAdmin, pkgName, permName);
        } catch (Throwable t) {
            logErr("getPermissionGrantState", t);
        }
        return -1;
    }

    @Override
    public boolean setPermissionGrantState(String pkgName, String permName, int grantState) {
        Dbg.print("setPermissionGrantState", pkgName, permName, grantState);
        try {
            return mPolicyManager.setPermissionGrantState(mAdmin, pkgName, permName, grantState);
        } catch (Throwable ignore) {
            logErr("setPermissionGrantState", ignore);
        }
        return false;
    }

    @Override
    public boolean setDeviceAdmin(ComponentName cn, boolean active) {
        Dbg.print("setDeviceAdmin", cn, active);
        try {
            if (active) {
                // Activation goes through setActiveAdmin(ComponentName, boolean) by reflection
                // with the flag fixed to true, while deactivation uses the public
                // removeActiveAdmin.
                Method method = DevicePolicyManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class);
                method.setAccessible(true);
                method.invoke(mPolicyManager, cn, true);
                return true;
            } else {
                mPolicyManager.removeActiveAdmin(cn);
                return true;
            }
        } catch (Throwable t) {
            logErr("setDeviceAdmin", t);
        }
        return false;
    }

    @Override
    public boolean setDelegatedScopes(String packageName, List<String> scopeList) {
        try {
            // Delegation calls exist from API 26 (O); below that, setters return false and both
            // getters return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mPolicyManager.setDelegatedScopes(mAdmin, packageName, scopeList);
                Dbg.print("setDelegatedScopes", packageName, ArrayUtils.collToStr(scopeList));
                return true;
            }
        } catch (Throwable ignore) {
            logErr("setDelegatedScopes", ignore);
        }
        return false;
    }

    @Override
    public List<String> getDelegatedScopes(String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return mPolicyManager.getDelegatedScopes(mAdmin, packageName);
            }
        } catch (Throwable ignore) {
            logErr("getDelegatedScopes", ignore);
        }
        return null;
    }

    @Override
    public List<String> getDelegatePackagesByScope(String scope) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return mPolicyManager.getDelegatePackages(mAdmin, scope);
            }
        } catch (Throwable ignore) {
            logErr("getDelegatePackagesByScope", ignore);
        }
        return null;
    }

    @Override
    public boolean setUserRestrictions(String key, boolean disallow) {
        // A null key is rejected before any policy call, and nothing is recorded.
        if (key == null) {
            return false;
        }
        boolean success = false;
        try {
            // Keys accepted by isExtendedRestriction map to dedicated policy calls rather than
            // user restrictions; an extended key other than the two handled here leaves success
            // false.
            if (isExtendedRestriction(key)) {
                // 状态栏
                if (key.equals("ex_disallow_status_bar")) {
                    // The preference is written only when the platform reports that the status bar
                    // state actually changed.
                    if (mPolicyManager.setStatusBarDisabled(mAdmin, disallow)) {
                        mPrefs.edit().putBoolean("disallow_status_bar", disallow).apply();
                        success = true;
                    }
                } else if (key.equals("ex_disallow_capture_screen")) {
                    mPolicyManager.setScreenCaptureDisabled(mAdmin, disallow);
                    success = true;
                }
            } else {
                if (disallow) {
                    mPolicyManager.addUserRestriction(mAdmin, key);
                } else {
                    mPolicyManager.clearUserRestriction(mAdmin, key);
                }
                success = true;
            }
        } catch (Throwable ignore) {
            logErr("setUserRestrictions", ignore);
        }
        // The base class is updated only after the platform call succeeded, so the two never
        // record a restriction the device rejected.
        if (success) {
            super.setUserRestrictions(key, disallow);
        }
        return success;
    }

    @Override
    public boolean setWifiSsidPolicy(boolean isWhiteMode, List<String> ssidList) {
        Dbg.print("setWifiSsidPolicy", isWhiteMode, ssidList);
        try {
            // WifiSsidPolicy exists from API 33 (Tiramisu); older systems get false with no
            // change.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return false;
            }
            // A null or empty list removes any SSID policy instead of installing an empty
            // allowlist or denylist.
            if (CollectionTk.has(ssidList)) {
                int policyType = isWhiteMode ? WifiSsidPolicy.WIFI_SSID_POLICY_TYPE_ALLOWLIST
                        : WifiSsidPolicy.WIFI_SSID_POLICY_TYPE_DENYLIST;
                Set<WifiSsid> ssids = new HashSet<>();
                for (String name : ssidList) {
                    // Names are stored as their UTF-8 bytes; the HashSet collapses duplicate names
                    // into one entry.
                    ssids.add(WifiSsid.fromBytes(name.getBytes(StandardCharsets.UTF_8)));
                }
                WifiSsidPolicy ssidPolicy = new WifiSsidPolicy(policyType, ssids);
                mPolicyManager.setWifiSsidPolicy(ssidPolicy);
            } else {
                mPolicyManager.setWifiSsidPolicy(null);
            }
            return true;
        } catch (Throwable ignore) {
            logErr("setWifiSsidPolicy", ignore);
        }
        return false;
    }

    @Override
    public WifiSsidRule getWifiSsidPolicy() {
        try {
            // Returns null below API 33 and also when no policy is set, so null does not
            // distinguish the two cases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return null;
            }
            WifiSsidPolicy ssidPolicy = mPolicyManager.getWifiSsidPolicy();
            if (ssidPolicy != null) {
                int policyType = ssidPolicy.getPolicyType();
                Dbg.print("ssid type=" + policyType);
                Dbg.print("ssid size=", CollectionTk.sizeof(ssidPolicy.getSsids()));

                WifiSsidRule result = new WifiSsidRule();
                result.isWhiteMode = policyType == WifiSsidPolicy.WIFI_SSID_POLICY_TYPE_ALLOWLIST;
                if (ssidPolicy.getSsids() != null) {
                    result.ssids = new ArrayList<>();
                    for (WifiSsid ssid : ssidPolicy.getSsids()) {
                        // Entries whose bytes are not valid UTF-8 are dropped, so the returned
                        // list can be shorter than the policy's SSID set.
                        String s = decodeSsid(ssid.getBytes(), StandardCharsets.UTF_8);
                        if (s != null) {
                            result.ssids.add(s);
                        }
                    }
                }

                return result;
            }
        } catch (Throwable ignore) {
            logErr("getWifiSsidPolicy", ignore);
        }
        return null;
    }

    public void clearWifiSsidPolicy() {
        // Passing a null list takes the clearing branch of setWifiSsidPolicy; the mode flag is
        // then irrelevant.
        setWifiSsidPolicy(false, null);
    }

    /**
     * Strictly decodes SSID bytes, returning null on malformed or unmappable input instead of
     * substituting replacement characters.
     */
    private static String decodeSsid(byte[] bytes, Charset charset) {
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // 32 chars is enough for any SSID of at most 32 bytes, because each UTF-8 byte yields at
        // most one char.
        CharBuffer out = CharBuffer.allocate(32);
        CoderResult result = decoder.decode(ByteBuffer.wrap(bytes), out, true);
        // Flip switches the buffer from writing to reading so toString returns the decoded chars,
        // e.g. bytes 48 6F 6D 65 give "Home".
        out.flip();
        if (result.isError()) {
            return null;
        }
        return out.toString();
    }

    @Override
    public boolean setPermissionPolicy(int policy) {
        try {
            mPolicyManager.setPermissionPolicy(mAdmin, policy);
            return true;
        } catch (Throwable ignore) {
            logErr("setPermissionPolicy", ignore);
        }
        return false;
    }

    @Override
    public int getPermissionPolicy() {
        try {
            return mPolicyManager.getPermissionPolicy(mAdmin);
        } catch (Throwable ignore) {
            logErr("getPermissionPolicy", ignore);
        }
        // -1 marks failure; the platform policy values are 0 to 2.
        return -1;
    }

    @Override
    public String getOrganizationName() {
        try {
            // Read by reflection with no admin argument, unlike the public setter below.
            Method method = DevicePolicyManager.class.getMethod("getDeviceOwnerOrganizationName");
            return (String) method.invoke(mPolicyManager);
        } catch (Throwable ignore) {
            logErr("getOrganizationName", ignore);
        }
        return null;
    }

    @Override
    public boolean setOrganizationName(String name) {
        try {
            mPolicyManager.setOrganizationName(mAdmin, name);
            Dbg.print("setOrganizationName ok", name);
            return true;
        } catch (Throwable ignore) {
            logErr("setOrganizationName", ignore);
            return false;
        }
    }

    @Override
    public boolean setLockScreenInfo(String info) {
        try {
            mPolicyManager.setDeviceOwnerLockScreenInfo(mAdmin, info);
            return true;
        } catch (Throwable ignore) {
            logErr("setLockScreenInfo", ignore);
            return false;
        }
    }

    @Override
    public String getLockScreenInfo() {
        try {
            CharSequence charSequence = mPolicyManager.getDeviceOwnerLockScreenInfo();
            return charSequence != null ? charSequence.toString() : null;
        } catch (Throwable ignore) {
            logErr("getLockScreenInfo", ignore);
            return null;
        }
    }

    @Override
    public boolean setMasterVolumeMuted(boolean mute) {
        // The base state is updated before the platform call and regardless of its outcome.
        super.setMasterVolumeMuted(mute);
        try {
            mPolicyManager.setMasterVolumeMuted(mAdmin, mute);
            return true;
        } catch (Throwable ignore) {
            logErr("setMasterVolumeMuted", ignore);
            return false;
        }
    }

    @Override
    public boolean isMasterVolumeMuted() {
        try {
            return mPolicyManager.isMasterVolumeMuted(mAdmin);
        } catch (Throwable ignore) {
            logErr("isMasterVolumeMuted", ignore);
        }
        return false;
    }

    @Override
    public boolean setLocationEnabled(boolean enabled) {
        try {
            // Location control needs API 30 (R); below it, or when the call throws, the base
            // implementation decides the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mPolicyManager.setLocationEnabled(mAdmin, enabled);
                mPrefs.edit().putBoolean("location_enabled", enabled).apply();
                return true;
            }
        } catch (Throwable ignore) {
            logErr("setLocationEnabled", ignore);
        }
        return super.setLocationEnabled(enabled);
    }

    @Override
    public boolean isLocationEnabled() {
        // Reflects only the last value stored by setLocationEnabled on API 30+, not the live
        // system setting; false until something was stored.
        return mPrefs.getBoolean("location_enabled", false);
    }

    @Override
    public void grantPermission(String packageName, String permission) {
        // 先设为授予，再恢复为默认状态
        setPermissionGrantState(packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        // Resetting to DEFAULT keeps the grant made just before but removes the lock, so the user
        // can still change it afterwards.
        setPermissionGrantState(packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
    }

    @Override
    public void revokePermission(String packageName, String permission) {
        // 先设为拒绝，再恢复为默认状态
        setPermissionGrantState(packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
        // As in grantPermission, the revocation persists while the permission becomes
        // user-changeable again.
        setPermissionGrantState(packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
    }

    @Override
    public boolean turnFun(String name, boolean enable) {
        // Only switching a function off is handled; enabling always returns false without any
        // call.
        if (enable) {
            return false;
        }
        switch (name) {
            case SysFun.LOCATION: {
                // Adding and then clearing the restriction leaves it cleared; the result reported
                // is that of the clearing call.
                setUserRestrictions("no_share_location", true);
                return setUserRestrictions("no_share_location", false);
            }
            case SysFun.BLUETOOTH: {
                // The Bluetooth restriction is only used on API 26+; older systems, and any other
                // name, fall through to the base class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setUserRestrictions("no_bluetooth", true);
                    return setUserRestrictions("no_bluetooth", false);
                }
                break;
            }
        }
        return super.turnFun(name, enable);
    }

    /**
     * Scans multi-line text for two line kinds and returns null when the input is empty or neither
     * kind is found.
     */
    public static UserAccount parseAccountApps(String all) {
        if (all == null || all.length() == 0) {
            return null;
        }
        String[] split = all.split("\n");
        UserAccount result = new UserAccount();
        for (String line : split) {
            line = line.trim();
            if (line.startsWith("ServiceInfo")) {
                int begin = line.indexOf("ComponentInfo{");
                if (begin >= 0) {
                    // 14 is the length of "ComponentInfo{", so begin points at the package; e.g.
                    // "ComponentInfo{com.a.b/com.a.b.Svc}" yields "com.a.b". A line with no "/"
                    // after it adds nothing.
                    begin += 14;
                    int end = line.indexOf("/", begin);
                    if (begin > 0 && end > 0) {
                        String pkg = line.substring(begin, end);
                        result.accountApps.add(pkg);
                    }
                }
            } else if (line.startsWith("User UserInfo{")) {
                // 14 is the length of "User UserInfo{", so "User UserInfo{10:Work:30}" yields user
                // id "10".
                int begin = 14;
                int end = line.indexOf(":", begin);
                if (end > 0) {
                    String uid = line.substring(begin, end);
                    result.userIds.add(uid);
                }
            }
        }
        if (result.userIds.isEmpty() && result.accountApps.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * Orders commands so that account apps are disabled and secondary users removed before the
     * owner is set, since dpm set-device-owner refuses while accounts or extra users exist; the
     * apps are re-enabled afterwards.
     */
    public static List<String> makeSetDpmCommands(UserAccount account) {
        List<String> commands = new ArrayList<>();
        if (account == null) {
            commands.add(SET_DPM_COMMAND);
        } else {
            if (CollectionTk.has(account.accountApps)) {
                for (String pkg : account.accountApps) {
                    commands.add("pm disable-user " + pkg);
                }
            }
            if (CollectionTk.has(account.userIds)) {
                for (String uid : account.userIds) {
                    // User 0 is the system user and is never removed.
                    if (uid.equals("0")) {// 不能删0用户
                        continue;
                    }
                    commands.add("pm remove-user " + uid);
                }
            }
            commands.add(SET_DPM_COMMAND);
            if (CollectionTk.has(account.accountApps)) {
                for (String pkg : account.accountApps) {
                    commands.add("pm enable " + pkg);
                }
            }
        }
        return commands;
    }

    public static boolean exportSetDpmShFile(Context context) {
        File file = new File(SH_PATH);
        return FileUtils.save(makeSHCommand(context), file);
    }

    /**
     * The script starts OpenDpmEntry from this APK's path through app_process in the background,
     * discards its output and prints "success".
     */
    private static String makeSHCommand(Context context) {
        return "app_process -Djava.class.path="
                + context.getApplicationInfo().sourceDir
                + " /system/bin "
                + OpenDpmEntry.class.getName()
                + " > /dev/null 2>&1 &\n"
                + "echo success\n";
    }

    public static boolean isSetDpmShFileCreated(Context context) {
        File file = new File(SH_PATH);
        if (!file.isFile()) {
            return false;
        }
        String sh = makeSHCommand(context);
        // The length check is a cheap early exit before hashing; the MD5 comparison ignores case
        // so either hex case matches.
        if (file.length() != sh.length()) {
            return false;
        }
        return HashUtils.calcMd5(sh).equalsIgnoreCase(HashUtils.calcFileMd5(file));
    }

    public static void exportSetDpmSH(Context context) {
        // The script is written only when missing or stale, e.g. after sourceDir changes.
        if (!isSetDpmShFileCreated(context)) {
            exportSetDpmShFile(context);
        }
    }

    @Override
    public boolean setBackupServiceEnabled(boolean enabled) {
        // Backup control needs API 26+; failures are swallowed without logging and give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                mPolicyManager.setBackupServiceEnabled(mAdmin, enabled);
                return true;
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    @Override
    public boolean isBackupServiceEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return mPolicyManager.isBackupServiceEnabled(mAdmin);
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    /**
     * Shell commands, app-op modes and force-stop are not implemented in this manager; these
     * return null, false or -1 unconditionally.
     */
    @Override
    public String exec(String cmd) {
        return null;
    }

    @Override
    public ShellCmd execAsCmd(String command) {
        return null;
    }

    @Override
    public boolean setAppOpMode(String pkg, String op, int mode) {
        return false;
    }

    @Override
    public boolean setAppOpMode(String pkg, int op, int mode) {
        return false;
    }

    @Override
    public int getAppOpMode(String pkg, String op) {
        return -1;
    }

    @Override
    public int getAppOpMode(String pkg, int op) {
        return -1;
    }

    @Override
    public int[] getAppOpMode(String pkg, int[] ops) {
        return null;
    }

    @Override
    public boolean forceStopPackage(String pkg) {
        return false;
    }

}

package com.jalvalin.graybox.common;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ShortcutManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalvalin.graybox.safe.GrayBoxNotificationListenerService;
import com.jalvalin.graybox.utils.ToastUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查
 *
 * 各个系统实际处理稍有差异的，这里已经兼容处理了，只需调用此类同名方法即可
 */
public class PermissionUtils {

    /**
     * Shared switch read by hasPermissions, canDrawOverlays, canAccessNotification,
     * getDeniedPermissions and the requestPermissions overloads; returning false would make them
     * report granted and skip every request.
     */
    public static boolean needPermission() {
        return true;
    }

    /**
     * Stops at the first permission that is not granted; with no permissions passed the loop never
     * runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (!needPermission()) return true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean canDrawOverlays(Context context) {
        if (needPermission()) {
            return Settings.canDrawOverlays(context);
        }
        return true;  //无需检查权限时，默认为有权限
    }
    /**
     * Tries the overlay screen scoped to this package first; if that cannot be started, the data
     * URI is cleared and the generic overlay screen is tried. Returns whether either launch
     * worked.
     */
    public static boolean requestDrawOverlays(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        boolean ok = goActivity(activity, intent, requestCode);
        if (!ok) {
            intent.setData(null);
            ok = goActivity(activity, intent, requestCode);
        }
        return ok;
    }

    /**
     * The runtime CAMERA grant decides on most devices; on the device family DeviceUtils flags, an
     * actual open of the camera must also succeed.
     */
    public static boolean canCamera(Context context) {
        boolean isgrant = hasPermissions(context, Manifest.permission.CAMERA);
        if (DeviceUtils.isXiaoMiDevice()) {   //小米系统相机权限判断
            if (!isgrant || !canAccessCamera()) {
                return false;
            }
        }
        return isgrant;
    }
    /**
     * Probes by opening the default camera with the legacy Camera API and releasing it at once so
     * it is not held; a null result or any thrown error yields false.
     */
    private static boolean canAccessCamera() {
        boolean canUse = false;
        Camera mCamera = null;
        try{
            mCamera = Camera.open();
            canUse = mCamera != null;
            if (canUse){
                mCamera.release();
                mCamera = null;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return canUse;
    }
    /**
     * On the flagged devices no permission dialog is shown, so no onRequestPermissionsResult
     * arrives; the user gets a toast and the app details page, opened with request code 0 rather
     * than requestCode.
     */
    public static void requestCamera(Activity activity, int requestCode) {
        if (DeviceUtils.isXiaoMiDevice()){  //小米系统相机权限单独处理
            ToastUtils.show(activity, "请开启相机权限");
            goAppSettings(activity);
        }else {
            requestPermissions(activity, requestCode, Manifest.permission.CAMERA);
        }
    }

    //返回权限是否已允许，不再贴心的配合处理onRequestPermissionsResult，直接判断hasPermissions后处理任务
    public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (!needPermission()) return true;
        // A null list means everything is already granted, so true is returned and no dialog
        // appears; a false return means the dialog was started and the answer comes later under
        // requestCode.
        List<String> reqs = getDeniedPermissions(activity, permissions);
        if (reqs == null) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, reqs.toArray(new String[reqs.size()]), requestCode);
            return false;
        }
    }
    //androidx Fragment
    public static boolean requestPermissions(Fragment fragment, int requestCode, String... permissions) {
        if (!needPermission()) return true;
        // Same flow as the Activity overload, but the context comes from the fragment and the
        // result goes to the fragment's own onRequestPermissionsResult.
        List<String> reqs = getDeniedPermissions(fragment.getContext(), permissions);
        if (reqs == null) {
            return true;
        } else {
            fragment.requestPermissions(reqs.toArray(new String[reqs.size()]), requestCode);
            return false;
        }
    }
    //普通 Fragment
    public static boolean requestPermissions(android.app.Fragment fragment, int requestCode, String... permissions) {
        if (!needPermission()) return true;
        // Platform Fragment version of the same flow.
        List<String> reqs = getDeniedPermissions(fragment.getContext(), permissions);
        if (reqs == null) {
            return true;
        } else {
            fragment.requestPermissions(reqs.toArray(new String[reqs.size()]), requestCode);
            return false;
        }
    }

    //获取未允许的权限
    private static List<String> getDeniedPermissions(Context context, String... permissions) {
        // Returns null instead of an empty list when nothing is denied, and callers rely on that
        // to mean all granted. Example: asking for read and write storage with only read granted
        // returns a one-item list holding the write permission.
        if (!needPermission()) return null;
        List<String> reqs = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermissions(context, permission)) {
                reqs.add(permission);
            }
        }
        return reqs.isEmpty() ? null : reqs;
    }

    //androidx.core.app.ActivityCompat.PermissionCompatDelegate
    //androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback
    public interface OnRequestPermissionsResultCallbacks {
        /**
         * In both callbacks, entirely is true when the other group is empty, so this list covers
         * every permission in the result.
         */
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms, boolean entirely);
        void onPermissionsDenied(int requestCode, @NonNull List<String> perms, boolean entirely);
    }


    /**
     * Pairs permissions[i] with grantResults[i]; a grantResults array shorter than permissions
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, OnRequestPermissionsResultCallbacks callbacks) {
        List<String> grants = new ArrayList<String>();
        List<String> denys = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {  //授权成功
                grants.add(perm);
            } else {
                denys.add(perm);
            }
        }

        // Example: a result of CAMERA granted and READ_PHONE_STATE denied calls
        // onPermissionsGranted with [CAMERA] and false, then onPermissionsDenied with
        // [READ_PHONE_STATE] and false. If all are granted, only the first callback fires, with
        // true. A null callbacks or an empty result fires nothing.
        if (callbacks != null) {
            if (!grants.isEmpty()) {
                callbacks.onPermissionsGranted(requestCode, grants, denys.isEmpty());
            }
            if (!denys.isEmpty()) {
                callbacks.onPermissionsDenied(requestCode, denys, grants.isEmpty());
            }
        }
    }

    /**
     * Read and write external storage are always requested as a pair; getDeniedPermissions trims
     * the pair to the ones still denied.
     */
    public static void requestStorage(Fragment fragment, int requestCode) {
        requestPermissions(fragment, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    public static void requestStorage(android.app.Fragment fragment, int requestCode) {
        requestPermissions(fragment, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * The permission name here does not come from Manifest; canReadApps counts it as granted when
     * the system does not define it.
     */
    public static void requestReadApps(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode, "com.android.permission.GET_INSTALLED_APPS");
    }
    public static void requestReadPhone(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode, Manifest.permission.READ_PHONE_STATE);
    }
    public static void requestStorage(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isSupportReadApps(Context context) {
        try{
            PackageManager pm = context.getPackageManager();
            // getPermissionInfo throws NameNotFoundException for an undefined permission, which
            // lands in the catch and gives false.
            PermissionInfo info = pm.getPermissionInfo("com.android.permission.GET_INSTALLED_APPS", 0);
            return (info != null);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
    //系统不支持此权限时，默认为有权限
    public static boolean canReadApps(Context context) {
        if (!isSupportReadApps(context)){
            return true;
        }
        return hasPermissions(context, "com.android.permission.GET_INSTALLED_APPS");
    }

    //检查是否有后台弹出界面权限的方法
    //利用反射调用 appops 中检测悬浮权限的检测方法
    public static boolean canPopupWindow(Context context, String pkgName) {
        Class<?> clazz = null;
        Method method = null;
        Field field = null;
        int opCode = 100000;
        try {
            // The vendor AppOps extension class is found by reflection. On systems without it the
            // lookup throws, method or field stays null, and the check reports true.
            clazz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
            method = clazz.getMethod("checkHwOpNoThrow", AppOpsManager.class, int.class, int.class, String.class);
            // The field is looked up only as a presence test; its value is never read.
            field = clazz.getDeclaredField("HW_OP_CODE_POPUP_BACKGROUND_WINDOW");
        } catch(Throwable e){
            e.printStackTrace();
        }
        if (method == null || field == null) {
            return true;
        }
        try{
            AppOpsManager mAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The null receiver invokes the method as static. getPackageUid yields 0 for an
            // unknown package. Any failure from here on gives false, unlike missing support, which
            // gives true.
            int mode = (Integer) method.invoke(null, mAppOpsManager, opCode, getPackageUid(context, pkgName), pkgName);
            return mode == 0;  //0:允许；1:拒绝
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
    public static int getPackageUid(Context context, String pkgName) {
        try{
            return context.getPackageManager().getPackageUid(pkgName, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Lookup failures, such as an unknown package name, are printed and fall through to 0.
        return 0;
    }

    public static boolean canInstallApp(Context context) {
        // canRequestPackageInstalls exists only from Android 8.0 (O); earlier versions are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }
    public static boolean requestInstallPackage(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try{
            // There is no fallback intent here, unlike the overlay and usage screens; false means
            // no activity accepted the intent.
            activity.startActivityForResult(intent, requestCode);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean canReadPhone(Context context) {
        return hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean canReadDeviceIdentifier(Context context) {
        try{
            AppOpsManager mAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Checks the op by its string name against this process's uid. Any thrown error, such
            // as an op name the system does not know, gives false.
            return mAppOpsManager.checkOpNoThrow("android:read_device_identifiers", Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean canUsageStats(Context context) {
        if (getSelfOpMode(context, AppOpsManager.OPSTR_GET_USAGE_STATS) == AppOpsManager.MODE_ALLOWED)
            return true;  //未明确允许时，通过能否查询到使用记录来判断
        try{
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null){
                return false;
            }
            // Queries the whole range from time 0 to now. Both an empty result and a device with
            // no recorded events give false.
            long time = System.currentTimeMillis();
            UsageEvents usageEvents = usageStatsManager.queryEvents(0, time);
            return usageEvents != null && usageEvents.hasNextEvent();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean canAccessNotification(Context context) {
        if (needPermission()) {
            // 获取已启用的通知监听服务列表
            String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            ComponentName cn = new ComponentName(context, GrayBoxNotificationListenerService.class);
            if (flat != null) {
                // The setting is a colon-separated list of flattened component names. A malformed
                // or empty entry unflattens to null, cn.equals(null) is false, and the entry is
                // skipped.
                String[] names = flat.split(":");
                for (String name : names) {
                    ComponentName cname = ComponentName.unflattenFromString(name);
                    if (cn.equals(cname)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public static int getSelfOpMode(Context context, String op) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager != null){
            try{
                // From Android 10 (Q) the unsafe variant replaces the deprecated checkOpNoThrow;
                // both return the raw mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return appOpsManager.unsafeCheckOpNoThrow(op, Process.myUid(), context.getPackageName());
                } else {
                    return appOpsManager.checkOpNoThrow(op, Process.myUid(), context.getPackageName());
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        // A missing service or a thrown error gives MODE_ERRORED, which canUsageStats treats as
        // not allowed before falling back to its event probe.
        return AppOpsManager.MODE_ERRORED;
    }

    public static boolean requestUsageStats(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        boolean ok = goActivity(activity, intent, requestCode);
        if (!ok) {
            intent.setData(null);
            ok = goActivity(activity, intent, requestCode);
        }
        return ok;
    }
    /**
     * The notification listener screen gets no package data, so it is tried once with no fallback.
     */
    public static boolean requestAccessNotification(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        return goActivity(activity, intent, requestCode);
    }

    /**
     * Any launch failure, such as no activity to handle the intent, is turned into false; the
     * request methods use that to decide whether to retry with a broader intent.
     */
    private static boolean goActivity(Activity activity, Intent intent, int requestCode) {
        try{
            activity.startActivityForResult(intent, requestCode);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Fragment variant; the result is delivered to the fragment's onActivityResult.
     */
    private static boolean goActivity(Fragment fragment, Intent intent, int requestCode) {
        try{
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean requestUsageStats(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Takes the package from PkgID.getMe() because no Activity is at hand; the retry without
        // data matches the Activity overload.
        intent.setData(Uri.parse("package:" + PkgID.getMe()));
        boolean ok = goActivity(fragment, intent, requestCode);
        if (!ok) {
            intent.setData(null);
            ok = goActivity(fragment, intent, requestCode);
        }
        return ok;
    }

    //------------------------------------------------------------------------------
    public static boolean canStorage(Context context) {
        return hasPermissions(context, getStoragePermissions());
    }
    public static String[] getStoragePermissions() {
        // A new array is built on each call, so callers may change it without affecting later
        // calls.
        return new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    //------------------------------------------------------------------------------
    public static boolean goAppSettings(Activity activity, String pkgName) {
        // The data-URI form of the details intent is tried first and the "package" extra form
        // second; request code 0 is used, so the caller is not expected to track a result.
        boolean ok = goActivity(activity, makeAppSettingsIntentEx(pkgName), 0);
        if (!ok) {
            ok = goActivity(activity, makeAppSettingsIntent(pkgName), 0);
        }
        return ok;
    }
    public static boolean goAppSettingsForResult(Activity activity, int requestCode) {
        boolean ok = goActivity(activity, makeAppSettingsIntentEx(activity.getPackageName()), requestCode);
        if (!ok) {
            ok = goActivity(activity, makeAppSettingsIntent(activity.getPackageName()), requestCode);
        }
        return ok;
    }
    public static boolean goAppSettings(Activity activity) {
        return goAppSettings(activity, activity.getPackageName());
    }
    /**
     * Passes the package as an extra instead of a data URI; used only as the fallback when the
     * data-URI form fails to launch.
     */
    private static Intent makeAppSettingsIntent(String pkgName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.putExtra("package", pkgName);
        return intent;
    }
    private static Intent makeAppSettingsIntentEx(String pkgName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", pkgName, null));
        return intent;
    }

    //------------------------------------------------------------------------------
    public static boolean shouldLegacyStorage() {
        // True from Android 11 (R) on, the same threshold at which canLegacyStorage and
        // canAllStorage switch to the all-files-access check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    public static void requestManageAllFileAccess(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // The launch result is ignored and there is no fallback, so callers find out only by
        // checking canLegacyStorage afterwards.
        goActivity(activity, intent, requestCode);
    }
    public static boolean canLegacyStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }
    public static boolean canAllStorage(Context context) {
        // From Android 11 only all-files access counts, and the read/write runtime grants are not
        // checked; earlier versions need both runtime storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  //Android 11
            return canLegacyStorage();
        } else {
            return PermissionUtils.canStorage(context);
        }
    }

    //------------------------------------------------------------------------------
    public static boolean canInstallShortcut(Context context) {
        //权限不存在或检查出错时，默认为可用
        try {
            // If the permission is not defined, getPermissionInfo throws, and the catch leads to
            // true. Below 8.0 the method also returns true once the permission is found to exist.
            context.getPackageManager().getPermissionInfo("com.android.launcher.permission.INSTALL_SHORTCUT", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){  //7.1
                ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){  //8.0
                    return shortcutManager.isRequestPinShortcutSupported();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    public static void requestInstallShortcut(Activity activity, int requestCode) {
        // Goes through the runtime request path, so no dialog appears when the launcher permission
        // is already granted.
        requestPermissions(activity, requestCode, "com.android.launcher.permission.INSTALL_SHORTCUT");
    }

}

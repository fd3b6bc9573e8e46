/*
 * Gathers facts about installed Android packages and launches activities, using static helpers
 * that share one PackageManager. Most lookups go through getPackageManager, which uses the public
 * pm field and falls back to GlobalHelper when pm is null. Installed-package listing falls back in
 * stages: the PackageManager list, then parsing "pm list packages" from a shell process, then a
 * scan over a uid range. updateSourceApps keeps a caller-owned name-to-App table in line with that
 * list, filling new entries on a thread pool through updateAppInfo. The remaining helpers return
 * null, false or "" on failure instead of throwing.
 */
package com.jalvalin.graybox.app;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ClassParser;
import com.jalvalin.graybox.common.GlobalHelper;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.utils.IOUtils;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AppManager {

    /**
     * Paths with this prefix count as non-system in isDataOrPreload, so an app installed under it
     * without system flags and with a uid of 10000 or more is not classed as a system app.
     */
    public static final String SOURCE_DIR_DATA = "/data/app/";
    /**
     * Default lookup flags for almost every query here, so disabled components and packages kept
     * on the device but not installed for this user are still returned. makePMFlags adds these
     * bits to a caller's mask.
     */
    private static final int GET_ALL_PACKAGE = PackageManager.MATCH_DISABLED_COMPONENTS
            | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
    // GET_ALL_PACKAGE | MATCH_ALL (0x20000, a flag the SDK hides)
    private static final int MATCH_ALL_PACKAGE = GET_ALL_PACKAGE | 0x20000;
    /**
     * Shared by all helpers. makeApp(PackageInfo), updateAppInfo, isPackageDisabled and
     * getPermissionSummaryName read this field directly instead of going through
     * getPackageManager, so it must be assigned before those are called.
     */
    public static PackageManager pm;

    /**
     * With this false, updateSourceApps refreshes nothing and pkgNameSet stays empty, so the
     * pruning loop at the end would remove every entry from the table.
     */
    private static final boolean mMultiThreadMode = true;   //多线程

    /**
     * Falls back to GlobalHelper's manager without storing it, so pm stays null and each call asks
     * GlobalHelper again.
     */
    public static PackageManager getPackageManager() {
        if (pm == null) {
            return GlobalHelper.getPackageManager();
        }
        return pm;
    }

    /**
     * Entries are keyed by package name. A missing entry, or one whose stored updateTime differs
     * from lastUpdateTime, is replaced by a bare App that a pool thread fills in. Any other entry
     * only has its four freeze flags recomputed on the calling thread. Entries for packages no
     * longer listed are removed at the end.
     */
    public static void updateSourceApps(Context context, Hashtable<String, App> hashtable) {
        List<PackageInfo> pkgInfoList = getInstalledPackagesEx(context.getPackageManager());
        Set<String> pkgNameSet = new HashSet<String>();

        if (mMultiThreadMode) {
            // Five worker threads, and each task writes into exactly one App, so no two workers
            // share an object.
            ExecutorService ex = Executors.newFixedThreadPool(5);
            if (pkgInfoList != null) {
                for (PackageInfo pkgInfo : pkgInfoList) {
                    // In release builds the app's own package is skipped. Because it is never
                    // added to pkgNameSet, any existing entry for it is also pruned below.
                    if (!MainApp.isDebug() && pkgInfo.packageName.equalsIgnoreCase(PkgID.getMe())) { //ignore me
                        continue;
                    }
                    pkgNameSet.add(pkgInfo.packageName);

                    App app = hashtable.get(pkgInfo.packageName);
                    // Example: stored updateTime 1000 and lastUpdateTime 2000 means a rebuild;
                    // equal values take the cheaper else branch.
                    if (app == null || app.updateTime != pkgInfo.lastUpdateTime) {
                        // The fresh App is put into the table right after the task is queued, so
                        // readers of the table can see an entry whose label, icon and flags are
                        // still unset until its worker finishes.
                        app = makeAppPackageOnly(pkgInfo.packageName);

                        GetAppInfoRunnable runAppDataThread = new GetAppInfoRunnable(app, pkgInfo);
                        ex.execute(runAppDataThread);
                        if (app != null) {
                            hashtable.put(app.packageName, app);
                        }
                    } else {
                        //状态更新
                        app.isHidden = isPackageHidden(pkgInfo.applicationInfo);
                        app.isSuspended = isPackageSuspend(pkgInfo.applicationInfo);
                        app.isDisabled = isPackageDisabled(pkgInfo.packageName);
                        // Frozen means any one of hidden, suspended or disabled, the same rule
                        // makeApp and getAllFreezeApps use.
                        app.isFreeze = app.isHidden || app.isSuspended || app.isDisabled;
                    }
                }
            }
            // shutdown stops new submissions. The wait lasts up to 20,000 ms. If it times out,
            // tasks keep running after this method returns, and their App objects may still be
            // half-filled.
            ex.shutdown();
            try {
                ex.awaitTermination(20 * 1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Restores the interrupt status that awaitTermination cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }

        // Removal goes through the iterator, because removing from the table directly during
        // iteration would break the iteration.
        for (Iterator<Map.Entry<String, App>> iter = hashtable.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, App> entry = iter.next();
            String key = entry.getKey();
            if (!pkgNameSet.contains(key)) {
                iter.remove();
            }
        }
    }

    /**
     * Requires both a successful lookup and FLAG_INSTALLED. A package the lookup still matches but
     * that is not installed for this user has no such flag and gives false.
     */
    public static boolean isInstalled(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);
        return packageInfo != null
                && packageInfo.applicationInfo != null
                && containsFlags(packageInfo.applicationInfo.flags, ApplicationInfo.FLAG_INSTALLED);
    }

    /**
     * Carries one App and its PackageInfo to a pool thread, where run fills the App through
     * updateAppInfo.
     */
    private static class GetAppInfoRunnable implements Runnable {
        App app;
        PackageInfo info;

        public GetAppInfoRunnable(App app, PackageInfo info) {
            this.app = app;
            this.info = info;
        }

        @Override
        public void run() {
            updateAppInfo(app, info);
        }
    }

    /**
     * NEW_TASK lets this start from a non-Activity context. Unlike openUri, a failure to resolve
     * the action is not caught here.
     */
    public static void startAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The app's own package is always removed here, even in debug builds, unlike updateSourceApps.
     */
    public static Set<String> getInstalledPackageNames() {
        Set<String> pkgNames = new HashSet<String>();
        List<PackageInfo> pkgInfoList = getInstalledPackagesEx(getPackageManager());
        if (pkgInfoList != null) {
            for (PackageInfo pkgInfo : pkgInfoList) {
                pkgNames.add(pkgInfo.packageName);
            }
        }
        pkgNames.remove(PkgID.getMe());
        return pkgNames;
    }

    /**
     * Produces versionName followed by versionCode in parentheses, for example "1.2(12)". If the
     * lookup fails it returns the literal string "null".
     */
    public static String getVersionInfo() {
        String version = "null";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(PkgID.getMe(), 0);
            version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void openUri(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Dbg.error("openUri", e);
        }
    }

    /**
     * The fallback targets MAIN/LAUNCHER by package only and resolves with MATCH_ALL_PACKAGE, so
     * disabled launcher activities still qualify. The returned intent carries no component.
     */
    public static Intent getLaunchIntentEx(String pkgName) {
        // The platform launch intent names a concrete activity and is preferred when it exists.
        Intent intent = getLaunchIntent(pkgName);
        if (intent != null) {
            return intent;
        }
        intent = new Intent();
        intent.setPackage(pkgName);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // Resolution only checks that some activity matches. The intent is returned unchanged,
            // and Android resolves it again when it is started.
            ResolveInfo resolveinfo = getPackageManager().resolveActivity(intent, MATCH_ALL_PACKAGE);
            Dbg.print(resolveinfo);
            if (resolveinfo != null) {
                return intent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * False both for a running package and for an unknown one.
     */
    public static boolean isPackageStopped(String pkgName) {
        ApplicationInfo appInfo = getApplicationInfo(pkgName);
        return appInfo != null && containsFlags(appInfo.flags, ApplicationInfo.FLAG_STOPPED);
    }

    /**
     * Uses the same three tests as App.isFreeze. Packages whose applicationInfo is null are
     * skipped rather than counted.
     */
    public static List<String> getAllFreezeApps() {
        List<PackageInfo> pkgInfoList = getInstalledPackagesEx(getPackageManager());
        List<String> freezeAppNames = new ArrayList<String>();
        if (pkgInfoList != null) {
            for (PackageInfo pkgInfo : pkgInfoList) {
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                if (appInfo != null && (isPackageHidden(appInfo) || isPackageSuspend(appInfo) || isPackageDisabled(pkgInfo.packageName))) {
                    freezeAppNames.add(pkgInfo.packageName);
                }
            }
        }
        return freezeAppNames;
    }

    /**
     * A null collection gives null and an empty one gives an empty list. Names that fail lookup
     * are dropped, so the result can be shorter than the input.
     */
    public static List<App> getAppListFrom(Collection<String> packages) {
        if (packages == null) {
            return null;
        }
        List<App> apps = new ArrayList<App>();
        for (String pkgName : packages) {
            App app = makeApp(pkgName);
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Any Throwable, including the not-found exception for an unknown name, yields null.
     */
    public static App makeApp(String packageName) {
        try {
            return makeApp(getPackageManager().getPackageInfo(packageName, GET_ALL_PACKAGE));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the package name is set. Every other field stays at its default until updateAppInfo
     * runs.
     */
    public static App makeAppPackageOnly(String packageName) {
        return new App(packageName);
    }

    /**
     * Returns null when either the PackageInfo or its applicationInfo is missing. Otherwise it
     * fills the same fields as updateAppInfo, but into a new App.
     */
    public static App makeApp(PackageInfo pkgInfo) {
        if (pkgInfo == null || pkgInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        App app = new App();
        app.packageName = pkgInfo.packageName;
        app.updateTime = pkgInfo.lastUpdateTime;
        try {
            app.name = pm.getApplicationLabel(appInfo).toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Unlike the label, the icon lookup is not wrapped in a try, so a failure here propagates
        // to the caller.
        app.icon = pm.getApplicationIcon(appInfo);
        app.isSystemApp = isSystemApp(appInfo);
        // privateFlags bit 1: hidden
        app.isHidden = containsFlags(getAppPrivateFlags(appInfo), 1);
        app.isSuspended = containsFlags(appInfo.flags, ApplicationInfo.FLAG_SUSPENDED);
        app.isDisabled = isPackageDisabled(pkgInfo.packageName);
        app.isFreeze = app.isHidden || app.isSuspended || app.isDisabled;
        // isLauncherApp may run an activity query per package, which makes this the costliest step
        // of building an App.
        app.isLauncher = isLauncherApp(pkgInfo.packageName);
        return app;
    }

    /**
     * Called on pool threads from updateSourceApps. Each call writes only the App it was given. A
     * PackageInfo with no applicationInfo leaves the App untouched.
     */
    public static void updateAppInfo(App app, PackageInfo pkgInfo) {
        if (pkgInfo == null || pkgInfo.applicationInfo == null) {
            return;
        }
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        app.packageName = pkgInfo.packageName;
        app.updateTime = pkgInfo.lastUpdateTime;
        try {
            app.name = pm.getApplicationLabel(appInfo).toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        app.icon = pm.getApplicationIcon(appInfo);
        app.isSystemApp = isSystemApp(appInfo);
        // privateFlags bit 1: hidden
        app.isHidden = containsFlags(getAppPrivateFlags(appInfo), 1);
        app.isSuspended = containsFlags(appInfo.flags, ApplicationInfo.FLAG_SUSPENDED);
        app.isDisabled = isPackageDisabled(pkgInfo.packageName);
        app.isFreeze = app.isHidden || app.isSuspended || app.isDisabled;
        app.isLauncher = isLauncherApp(pkgInfo.packageName);
    }

    /**
     * get ApplicationInfo.privateFlags
     */
    public static int getAppPrivateFlags(ApplicationInfo appInfo) {
        // getField finds only public fields. If the field cannot be found or read, the result is
        // 0, which makes every private-flag test, including the hidden check, read false.
        Field field;
        try {
            field = appInfo.getClass().getField("privateFlags");
            field.setAccessible(true);
            return field.getInt(appInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True if any one test holds. Example: uid 10123, sourceDir under /data/app/ and no system
     * flags gives false. The same app with a sourceDir under /system/app gives true, because that
     * path is neither data nor preload.
     */
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        //application process uid >= 10000
        return hasSystemFlags(appInfo) || containsFlags(appInfo.flags, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) || appInfo.uid < 10000 || !isDataOrPreload(appInfo.sourceDir);
    }

    /**
     * A null path gives false, which makes isSystemApp report true. The "preload" match ignores
     * case, but the data prefix must match exactly.
     */
    private static boolean isDataOrPreload(String path) {
        return (path != null && (path.startsWith(SOURCE_DIR_DATA)
                || path.toLowerCase().contains("preload")));
    }

    /**
     * 是否为系统自带app
     */
    private static boolean hasSystemFlags(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * 是否已安装的app
     */
    private static boolean hasInstalledFlags(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
    }

    /**
     * Falls back when the list is null or has at most one entry. Example: one entry from the
     * manager leads to the shell listing; if that also gives at most one, the uid scan's result is
     * returned even when empty.
     */
    public static List<PackageInfo> getInstalledPackagesEx(PackageManager pm, int flags) {
        List<PackageInfo> list = pm.getInstalledPackages(flags);
        if (list == null || list.size() <= 1) {
            List<PackageInfo> tmp_list = getInstalledPackagesForAdb(pm, flags);
            if (tmp_list != null && tmp_list.size() > 1) {
                list = tmp_list;
            } else {
                list = getInstalledPackagesForEnum(pm, flags);
            }
        }
        return list;
    }

    public static List<PackageInfo> getInstalledPackagesEx(PackageManager pm) {
        return getInstalledPackagesEx(pm, GET_ALL_PACKAGE);
    }

    /**
     * There is no uid-scan fallback here. If both sources give at most one entry, the result is
     * null; for example, a shell listing of exactly one package still returns null.
     */
    public static List<ApplicationInfo> getInstalledApplicationsEx(PackageManager pm, int flags) {
        List<ApplicationInfo> list = pm.getInstalledApplications(flags);
        if (list == null || list.size() <= 1) {
            List<ApplicationInfo> tmp_list = getInstalledApplicationsForAdb(pm, flags);
            if (tmp_list != null && tmp_list.size() > 1) {
                list = tmp_list;
            } else {
                list = null;
            }
        }
        return list;
    }

    public static List<ApplicationInfo> getInstalledApplicationsEx() {
        return getInstalledApplicationsEx(getPackageManager());
    }

    public static List<ApplicationInfo> getInstalledApplicationsEx(PackageManager pm) {
        return getInstalledApplicationsEx(pm, GET_ALL_PACKAGE);
    }

    /**
     * Each output line "package:com.a" becomes "com.a", and lines without the prefix are kept
     * trimmed. Every name is then looked up with the same flags, and names that fail lookup are
     * skipped by the catch.
     */
    private static List<PackageInfo> getInstalledPackagesForAdb(PackageManager pm, int flags) {
        List<String> pkgNames = new ArrayList<String>();
        Process process = null;
        BufferedReader reader = null;
        try {
            String cmd = "pm list packages";
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            final String startString = "package:";
            int startSize = startString.length();
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(startString)) {
                    pkgNames.add(line.substring(startSize).trim());
                } else {
                    pkgNames.add(line.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed whether reading finished or failed.
            // After a failure, the names read so far are still looked up.
            IOUtils.close(reader);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        List<PackageInfo> pkgInfoList = new ArrayList<PackageInfo>();
        for (String pkgName : pkgNames) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, flags);
                if (packageInfo != null) {
                    pkgInfoList.add(packageInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pkgInfoList;
    }

    private static List<PackageInfo> getInstalledPackagesForEnum(PackageManager pm, int flags) {
        List<PackageInfo> pkgInfoList = new ArrayList<PackageInfo>();

        // Queries every uid from 1000 to 19999 inclusive, which is 19,000 calls. A uid shared by
        // several packages returns all of their names. Packages whose uid lies outside this range
        // are not found.
        for (int uid = 1000; uid <= 19999; uid++) {
            String[] tempNames = null;
            try {
                tempNames = pm.getPackagesForUid(uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tempNames != null) {
                for (String pkgName : tempNames) {
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(pkgName, flags);
                        if (packageInfo != null) {
                            pkgInfoList.add(packageInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pkgInfoList;
    }

    /**
     * Same shell parsing as getInstalledPackagesForAdb, but each name is resolved to an
     * ApplicationInfo.
     */
    private static List<ApplicationInfo> getInstalledApplicationsForAdb(PackageManager pm, int flags) {
        List<String> pkgNames = new ArrayList<String>();
        Process process = null;
        BufferedReader reader = null;
        try {
            String cmd = "pm list packages";
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            final String startString = "package:";
            int startSize = startString.length();
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(startString)) {
                    pkgNames.add(line.substring(startSize).trim());
                } else {
                    pkgNames.add(line.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(reader);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
        for (String pkgName : pkgNames) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkgName, flags);
                if (info != null) {
                    appInfoList.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appInfoList;
    }

    public static List<PackageInfo> getInstalledPackagesEx(Context context, int flags) {
        return getInstalledPackagesEx(context.getPackageManager(), flags);
    }

    /**
     * An unknown package gives false, because the null ApplicationInfo is passed on to the
     * overload below.
     */
    public static boolean isPackageHidden(String packageName) {
        ApplicationInfo app = getApplicationInfo(packageName);
        return isPackageHidden(app);
    }

    public static boolean isPackageHidden(ApplicationInfo app) {
        if (app == null) {
            return false;
        }

        // privateFlags bit 1: hidden
        return containsFlags(getAppPrivateFlags(app), 1);
    }

    public static boolean isPackageSuspend(String packageName) {
        ApplicationInfo app = getApplicationInfo(packageName);
        return isPackageSuspend(app);
    }

    /**
     * Only the three disabled states give true; default and enabled give false. A lookup failure,
     * such as an unknown package, is caught and also gives false.
     */
    public static boolean isPackageDisabled(String packageName) {
        try {
            int state = pm.getApplicationEnabledSetting(packageName);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null gives false rather than throwing.
     */
    public static boolean isPackageSuspend(ApplicationInfo app) {
        if (app != null) {
            return containsFlags(app.flags, ApplicationInfo.FLAG_SUSPENDED);
        }
        return false;
    }

    public static ApplicationInfo getApplicationInfo(String packageName) {
        return getApplicationInfo(packageName, GET_ALL_PACKAGE);
    }

    /**
     * Any Throwable, including not-found, gives null, so callers cannot tell an unknown package
     * from another failure.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, int flags) {
        try {
            return getPackageManager().getApplicationInfo(packageName, flags);
        } catch (Throwable e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            return getPackageManager().getPackageInfo(packageName, flags);
        } catch (Throwable e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfo(String packageName) {
        return getPackageInfo(packageName, GET_ALL_PACKAGE);
    }

    /**
     * The fast path sees only launchable activities that the platform's own lookup returns. The
     * slow query uses MATCH_ALL_PACKAGE, so disabled launcher activities also count. One match is
     * enough for true.
     */
    public static boolean isLauncherApp(String packageName) {
        if (isEnabledLaunch(packageName)) {  //快速判定
            return true;
        }

        List<ResolveInfo> resolveinfoList = null;
        Intent resolveintent = new Intent();
        resolveintent.setPackage(packageName);
        resolveintent.setAction(Intent.ACTION_MAIN);
        resolveintent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveinfoList = getPackageManager().queryIntentActivities(resolveintent, MATCH_ALL_PACKAGE);

        if (resolveinfoList != null) {
            return !(resolveinfoList.size() <= 0);
        }
        return false;
    }

    /**
     * A null or empty name gives null without a query, and exceptions from the manager are
     * swallowed.
     */
    public static Intent getLaunchIntent(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        Intent launchIntent = null;
        try {
            launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
        }
        return launchIntent;
    }

    public static boolean isEnabledLaunch(String packageName) {
        return getLaunchIntent(packageName) != null;
    }

    /**
     * The window is the last 24 hours. It returns the package of the last foreground event in
     * that window, or null when there are no events or the query throws. One Event object is
     * reused for every read.
     */
    public static String getTopPackage(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day before endTime.
        long beginTime = endTime - 24 * 60 * 60 * 1000;
        try {
            UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
            UsageEvents.Event event = new UsageEvents.Event();
            if (usageEvents != null) {
                String lastApp = null;
                // last package moved to foreground
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                    // Only foreground moves are counted. Later events overwrite lastApp, so the
                    // last one read wins, and if there are none the result is null.
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastApp = event.getPackageName();
                    }
                }
                return lastApp;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result of goActivity is discarded, so a caller cannot tell whether the uninstall screen
     * opened.
     */
    public static void uninstallApp(Context context, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goActivity(context, intent);
    }

    /**
     * Any Throwable, such as no matching activity, is logged and turned into false.
     */
    public static boolean goActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            //unable find component
            LogMgr.e(e.toString());
        }
        return false;
    }

    /**
     * NEW_TASK is added only when newTask is true. It is needed when the context is not an
     * Activity.
     */
    public static boolean start(Context context, Class cls, boolean newTask) {
        Intent intent = new Intent(context, cls);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return goActivity(context, intent);
    }

    /**
     * Targets an explicit component by package and class name and always adds NEW_TASK.
     */
    public static boolean start(Context context, String pkgName, String cls) {
        Intent intent = new Intent();
        intent.setClassName(pkgName, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return goActivity(context, intent);
    }

    /**
     * With clearTask true, the target's existing task is cleared before the activity starts.
     */
    public static boolean start(Context context, Class cls, boolean newTask, boolean clearTask) {
        Intent intent = new Intent(context, cls);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return goActivity(context, intent);
    }

    /**
     * No NEW_TASK is added, so from a non-Activity context the platform can reject the start, and
     * goActivity then returns false.
     */
    public static boolean start(Context context, Class cls) {
        return start(context, cls, false);
    }

    /**
     * Returns the permission's display label, or null when it is unknown. Reads pm directly.
     */
    public static String getPermissionSummaryName(String name) {
        try {
            PermissionInfo permissionInfo = pm.getPermissionInfo(name, 0);
            return permissionInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null input, or any failure while loading the label, gives null.
     */
    public static String getAppLabel(ApplicationInfo app) {
        if (app != null) {
            try {
                return getPackageManager().getApplicationLabel(app).toString();
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public static Drawable getAppIcon(ApplicationInfo app) {
        if (app != null) {
            try {
                return getPackageManager().getApplicationIcon(app);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Resolved with GET_ALL_PACKAGE, so packages that are disabled or not installed for this user
     * still get a label.
     */
    public static String getAppLabel(String packageName) {
        ApplicationInfo applicationInfo = getApplicationInfo(packageName);
        return getAppLabel(applicationInfo);
    }

    public static Drawable getAppIcon(String packageName) {
        ApplicationInfo applicationInfo = getApplicationInfo(packageName);
        return getAppIcon(applicationInfo);
    }

    /**
     * Hashes only the first signature. signatures is filled only when the PackageInfo was fetched
     * with signature flags; GET_ALL_PACKAGE alone does not include them, so such PackageInfo
     * objects give "". An unknown algorithm also gives "".
     */
    public static String getSignByPackageInfo(PackageInfo packageInfo, String algorithm) {
        if (packageInfo == null) {
            return "";
        }
        try {
            Signature[] s = packageInfo.signatures;
            if (s != null && s.length > 0) {
                byte[] raw = s[0].toByteArray();
                byte[] digestByte = MessageDigest.getInstance(algorithm).digest(raw);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digestByte.length; ++i) {
                    // Masking with 0xFF stops negative bytes from expanding to eight hex digits.
                    // Examples: 0xF3 gives 243, then "F3"; 0x0A gives "A", which is padded to
                    // "0A". Each byte always adds two characters.
                    String str = Integer.toHexString(digestByte[i] & 0xFF).toUpperCase(Locale.US);
                    if (str.length() == 1)
                        sb.append("0");
                    sb.append(str);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses an APK file at the given path, which need not be installed. Null when parsing fails
     * or throws.
     */
    public static PackageInfo getApkFileInfo(String fileFullName) {
        try {
            return getPackageManager().getPackageArchiveInfo(fileFullName, GET_ALL_PACKAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a Context for another package that includes its code. Any Throwable, for example an
     * unknown package, gives null.
     */
    public static Context getContext(Context context, String packageName) {
        try {
            return context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE
                            | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the package context cannot be created.
     */
    public static Resources getResources(Context context, String packageName) {
        try {
            Context ctx = getContext(context, packageName);
            if (ctx != null)
                return ctx.getResources();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works from the APK path in sourceDir instead of a package context. Null when the package or
     * its path is missing.
     */
    public static Resources getResourcesFromPackage(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);
        if (packageInfo != null && packageInfo.applicationInfo != null
                && packageInfo.applicationInfo.sourceDir != null) {
            return getResourcesFromDex(packageInfo.applicationInfo.sourceDir);
        }
        return null;
    }

    /**
     * ClassParser builds a loader for the path, then constructs Resources through a constructor
     * whose single parameter type is ClassLoader. Null when no loader is produced.
     */
    public static Resources getResourcesFromDex(String dexPath) {
        DexClassLoader dcl = ClassParser.getClassLoader(dexPath);
        if (dcl != null) {
            Class[] types = new Class[]{ClassLoader.class};
            Object[] args = new Object[]{dcl};
            return (Resources) ClassParser.newInstance(Resources.class, types, args);
        }
        return null;
    }

    /**
     * True if any bit of mask is set in flags, not all of them. Example: flags 0b0110 with mask
     * 0b0011 gives true, and a mask of 0 always gives false.
     */
    public static boolean containsFlags(int flags, int mask) {
        return (flags & mask) != 0;
    }

    /**
     * Example: a caller's GET_PERMISSIONS mask becomes GET_PERMISSIONS together with the
     * disabled-component and uninstalled-package bits.
     */
    public static int makePMFlags(int mask) {
        return mask | GET_ALL_PACKAGE;
    }
}

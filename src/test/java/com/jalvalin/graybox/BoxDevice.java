package com.jalvalin.graybox;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** Device state for the box and shortcut tests: installed apps, the working mode, the stand-ins' package state. */
final class BoxDevice {

    static ComponentName admin(Context app) {
        return new ComponentName(app, DAReceiver.class);
    }

    /** An installed user app with a launcher activity and a plain red icon. */
    static void install(Context app, String pkg, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 9000);
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.nonLocalizedLabel = "App " + pkg.substring(pkg.lastIndexOf('.') + 1);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        pm.setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** The app made device owner and the mode saved as AuthorityActivity saves it. */
    static DevicePolicyManager deviceOwner(Context app) {
        ShadowBuild.setSerial("GB0123456789");
        return Fresh.deviceOwner(app);
    }

    /** Root mode: every command goes through su, the stand-in here. */
    static void rootMode() {
        GrayBoxManager.setWorkingMode(1);
        GrayBoxManager.setAdminModeEnabled(false);
        ShadowBuild.setSerial("GB0123456789");
        SafeManager.updateInstance();
    }

    /** Saves a list preference as the settings screens do, then starts the app again in a new process. */
    static void restartWith(Context app, int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
        Fresh.app();
        ShadowBuild.setSerial("GB0123456789");
    }

    static File stubDir(String pkg) {
        String state = System.getenv("GRAYBOX_STUB_STATE");
        if (state == null) {
            state = System.getProperty("java.io.tmpdir") + "/graybox-stub-state";
        }
        return new File(state, "packages/" + pkg);
    }

    /** The stand-ins' record of an installed package, without flags. */
    static File stubPackage(String pkg) {
        File dir = stubDir(pkg);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.mkdirs();
        return dir;
    }

    static ShortcutInfo shortcut(Context app, String id, boolean pinned) {
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        for (ShortcutInfo info : pinned ? sm.getPinnedShortcuts() : sm.getDynamicShortcuts()) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    static int iconColor(ShortcutInfo info) {
        return info.getIcon().getBitmap().getPixel(0, 0);
    }

    private BoxDevice() {
    }
}

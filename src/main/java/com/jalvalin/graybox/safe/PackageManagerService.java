/*
 * Background service that, while auto-add is on, watches installs and offers to add each new app
 * to the box. It takes a snapshot of installed package names when created. An ADDED event for a
 * name outside the snapshot opens AddBoxAlertWindow, and confirming registers the app with
 * SafeManager and sends an ordered ACTION_ADD_BOX broadcast limited to this package. A removal
 * drops the name, so a later reinstall prompts again.
 */
package com.jalvalin.graybox.safe;

import android.content.Intent;
import android.os.IBinder;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.common.PackageStateManager;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.ui.AddBoxAlertWindow;

import java.util.Set;

public class PackageManagerService extends BaseService
        implements PackageStateManager.OnPackageChangedListener {
    private PackageStateManager mPackageStateManager;
    private Set<String> mPackages;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stopping here leaves mPackages and mPackageStateManager null, so onPackageChanged
        // returns early and onDestroy skips the stop call.
        if (!GrayBoxManager.isAutoAddToBox()) {
            stopSelf();
            return;
        }
        // The service may start alone in a new process: the chosen mode's manager with the saved box loaded.
        SafeManager.updateInstance();
        mSafeManager = SafeManager.getInstance();
        mSafeManager.initBase(this);
        mPackages = AppManager.getInstalledPackageNames();
        mPackageStateManager = new PackageStateManager(this);
        mPackageStateManager.setOnPackageChangedListener(this);
        mPackageStateManager.setAllowPackageChanged(false);
        mPackageStateManager.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPackageStateManager != null) {
            mPackageStateManager.stop();
            mPackageStateManager = null;
        }
    }

    @Override
    public void onPackageChanged(final String action, final String packageName, Intent intent) {
        if (mPackages == null)
            return;
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // A package already in the snapshot, such as an update, raises no prompt.
            if (!mPackages.contains(packageName)) {
                mPackages.add(packageName);
                // 新安装
                alertAddToBox(packageName);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            mPackages.remove(packageName);
        }
    }

    private void alertAddToBox(String pkg) {
        Dbg.print("alertAddToBox", pkg);
        AddBoxAlertWindow window = new AddBoxAlertWindow(this);
        window.setPackageName(pkg);
        window.setOnAddBoxListener(new AddBoxAlertWindow.OnAddBoxListener() {
            @Override
            public void onAddBox(String appName) {
                // Skips apps already under control, so a second confirm neither adds nor
                // broadcasts twice.
                if (mSafeManager.isControlApp(appName))
                    return;
                mSafeManager.addControlApp(me, appName);
                Intent intent = new Intent(ActionID.ACTION_ADD_BOX);
                intent.setPackage(PkgID.getMe());
                intent.putExtra("package", appName);
                sendOrderedBroadcast(intent, null);
            }

            @Override
            public void onCancel(String appName) {

            }
        });
        window.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

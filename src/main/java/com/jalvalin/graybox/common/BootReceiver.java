/*
 * On each broadcast it receives, it checks the app signature. If SafeManager has already finished
 * its base setup, it replaces the SafeManager instance and runs initBase and then initService
 * again. For a Shizuku-backed manager, those two calls wait until the shell service reports back
 * through the listener; for any other manager they run at once.
 */
package com.jalvalin.graybox.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.safe.OnShellServiceListener;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.utils.ToastUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("WALX_BOX", "BootReceiver");

        if (MainApp.isDebug()) {
            ToastUtils.show(context, MainApp.getAppName() + " " + intent.getAction());
        }

        // Stops when the signature check fails, so nothing is initialised.
        if (!SafeManager.isSignatureOk(context)) {
            return;
        }

        if (SafeManager.getInstance().isBaseInitFinish()) {
            // Replaces the instance first, so the code below works on the new manager rather than
            // the old one.
            SafeManager.updateInstance();
            SafeManager manager = SafeManager.getInstance();

            if (manager instanceof ShizukuManager) {
                manager.setOnShellServiceListener(new OnShellServiceListener() {
                    @Override
                    public void onShellInitialize(SafeManager manager, boolean ok) {
                        // The init calls run whatever ok says; ok is only logged.
                        Dbg.print("onShellInitialize", ok);
                        SafeManager.getInstance().initBase(context);
                        SafeManager.getInstance().initService(context);

                    }
                });

                manager.initShellService(context);
            } else {
                SafeManager.getInstance().initBase(context);
                SafeManager.getInstance().initService(context);
            }
        }
    }
}

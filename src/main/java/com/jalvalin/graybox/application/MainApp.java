package com.jalvalin.graybox.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.common.GlobalManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.BaseActivity;
import com.jalvalin.graybox.ui.activity.MainActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The Application declared in the manifest. The static helpers need no instance, so they also work
 * where no MainApp exists (the shell-server process), except getAppName.
 */
public class MainApp extends Application {

    /**
     * A constant, because PkgID.getMe() is read in static initialisers before any Context exists.
     */
    private static final String APPLICATION_ID = "com.jalvalin.graybox";

    private static MainApp sInstance;
    private static Handler sHandler;
    private static boolean sDebug;

    /**
     * Started activities of the app, shared by all of them (BaseActivity onStart/onStop).
     */
    private final Set<BaseActivity> mActivities = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        SafeManager.initStorage(this);
        GlobalManager.init(this);
        AppManager.pm = getPackageManager();
    }

    /**
     * Created on first use, since BaseActivity reads it while an activity is being constructed.
     */
    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static Thread getUiThread() {
        return Looper.getMainLooper().getThread();
    }

    /**
     * Runs at once on the UI thread, otherwise posts to it, as Activity.runOnUiThread does.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread() == getUiThread()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    public static void runDelayTask(long delayMillis, Runnable runnable) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    public static void remove(Runnable runnable) {
        getHandler().removeCallbacks(runnable);
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static String getApplicationId() {
        return APPLICATION_ID;
    }

    public static String getAppName() {
        return sInstance.getString(R.string.app_name);
    }

    public static MainApp with(Context context) {
        return (MainApp) context.getApplicationContext();
    }

    public Set<BaseActivity> getActivities() {
        return mActivities;
    }

    /**
     * Starts the launcher activity in a cleared task, so every screen of the old task is closed.
     */
    public void restart() {
        BaseActivity.startClearTask(this, MainActivity.class);
    }
}

/*
 * Starts activities without letting launch failures throw. Every overload builds or resolves an
 * Intent, adds flags, and hands it to start(Context, Intent), which catches any exception from
 * startActivity and logs it through LogHelper.e. The package-name and class-name overloads default
 * to FLAG_ACTIVITY_NEW_TASK, but the Class overloads default to no flags. The startForResult
 * variants catch and log failures the same way for an Activity or a Fragment.
 */
package com.jalvalin.graybox.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalvalin.graybox.application.Dbg;

public class ApplicationTk {

    /**
     * Failures such as ActivityNotFoundException are swallowed after logging, so callers get no
     * sign that nothing started.
     */
    public static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch(Exception err) {
            LogHelper.e(err);
        }
    }

    public static void startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch(Exception err) {
            LogHelper.e(err);
        }
    }

    public static void startForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch(Exception err) {
            LogHelper.e(err);
        }
    }

    /**
     * Returns null when context is null or the package has no launch intent. Otherwise it returns
     * the intent even if starting it failed, because that failure is only logged.
     */
    public static Intent start(Context context, String packageName, int startFlags) {
        Dbg.print("start", packageName, startFlags);

        if(context == null) {
            return null;
        }

        final Intent		intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if(intent != null) {
            // addFlags ORs onto any flags the resolved launch intent already carries rather than
            // replacing them.
            intent.addFlags(startFlags);
            start(context, intent);
        }

        return intent;
    }

    public static Intent start(Context context, String packageName, boolean bNewTask) {
        return start(context, packageName, bNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
    }

    public static Intent start(Context context, String packageName) {
        return start(context, packageName, Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    /**
     * The component name is not checked here. A missing class shows up only as a logged exception
     * inside start, and nothing is returned.
     */
    public static void start(Context context, String packageName, String clsName, int startFlags) {
        final Intent		intent = new Intent();

        intent.setClassName(packageName, clsName);
        intent.addFlags(startFlags);
        start(context, intent);
    }

    public static void start(Context context, String packageName, String clsName, boolean bNewTask) {
        start(context, packageName, clsName, bNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
    }

    public static void start(Context context, String packageName, String clsName) {
        start(context, packageName, clsName, Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    /**
     * Builds an explicit intent from the context's package and the given class before applying the
     * flags.
     */
    public static void start(Context context, Class<? extends Activity> activity, int startFlags) {
        final Intent		intent = new Intent(context, activity);

        intent.addFlags(startFlags);
        start(context, intent);
    }

    public static void start(Context context, Class<? extends Activity> activity, boolean bNewTask) {
        start(context, activity, bNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
    }

    public static void start(Context context, Class<? extends Activity> activity) {
        // Unlike the package-based defaults, this passes false, so no FLAG_ACTIVITY_NEW_TASK is
        // added. Starting from a non-Activity context may then fail, and the failure is only
        // logged.
        start(context, activity, false);
    }
}

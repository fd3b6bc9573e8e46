/*
 * Gives the app's own application id, read from MainApp on each call, and fixed package names of
 * the system settings app and two other apps; isSelf compares a name against the own id.
 */
package com.jalvalin.graybox.common;

import androidx.annotation.NonNull;

import com.jalvalin.graybox.application.MainApp;

public class PkgID {
    public static String getMe() {
        return MainApp.getApplicationId();
    }
    public static final String SYSTEM_SETTINGS = "com.android.settings";
    public static final String MAGISK = "com.topjohnwu.magisk";
    public static final String SHIZUKU = "moe.shizuku.privileged.api";

    public static boolean isSelf(@NonNull String pkgName) {
        // Exact, case-sensitive match.
        return getMe().equals(pkgName);
    }
}

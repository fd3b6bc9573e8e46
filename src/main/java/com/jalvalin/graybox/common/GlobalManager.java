/*
 * Caches system services in static fields: the TelephonyManager, UserManager, ContentResolver and
 * ShortcutManager. init fills all four from a supplied Context. The telephony, user and content
 * resolver getters fill their cache lazily from GlobalHelper.getContext when init has not run. The
 * ShortcutManager has no lazy path and stays null until init runs on API 25 or later.
 */
package com.jalvalin.graybox.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.UserManager;
import android.telephony.TelephonyManager;

/**
 * 全局管理器类
 */
@SuppressWarnings("WeakerAccess")
public class GlobalManager {

    /**
     * Replaces the telephony, user and resolver caches on every call. The shortcut cache is filled
     * only if still empty.
     */
    public static void init(Context context) {
        mTelephonyManager = getTelephonyManagerService(context);
        mUserManager = getUserManagerService(context);
        mContentResolver = context.getContentResolver();
        mShortcutManager = getShortcutManagerInner(context);
    }

    private static TelephonyManager getTelephonyManagerService(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static UserManager getUserManagerService(Context context) {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }


    public static TelephonyManager getTelephonyManager() {
        if (mTelephonyManager == null) {
            mTelephonyManager = getTelephonyManagerService(GlobalHelper.getContext());
        }
        return mTelephonyManager;
    }

    public static UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = getUserManagerService(GlobalHelper.getContext());
        }
        return mUserManager;
    }

    public static ContentResolver getContentResolver() {
        if (mContentResolver == null) {
            mContentResolver = GlobalHelper.getContext().getContentResolver();
        }
        return mContentResolver;
    }

    private static ShortcutManager getShortcutManagerInner(Context context) {
        // ShortcutManager exists only from API 25 (N_MR1) on. Earlier releases get null, and a
        // failed lookup leaves the cache empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (mShortcutManager == null) {
                try {
                    mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mShortcutManager;
        }
        return null;
    }

    /**
     * Returns only what init cached, without a lazy lookup.
     */
    public static ShortcutManager getShortcutManager() {
        return mShortcutManager;
    }

    private static TelephonyManager mTelephonyManager;
    private static UserManager mUserManager;
    private static ContentResolver mContentResolver;
    private static ShortcutManager mShortcutManager;
}

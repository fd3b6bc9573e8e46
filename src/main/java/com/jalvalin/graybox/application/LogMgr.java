package com.jalvalin.graybox.application;

import com.jalvalin.graybox.toolkit.LogHelper;

/**
 * Logging that always writes. Static and Context-free, so it also works outside the app process.
 */
public class LogMgr {

    public static void i(Object... messages) {
        LogHelper.i(messages);
    }

    public static void e(Object... messages) {
        LogHelper.e(messages);
    }
}

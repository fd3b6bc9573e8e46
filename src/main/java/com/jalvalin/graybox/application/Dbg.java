package com.jalvalin.graybox.application;

import com.jalvalin.graybox.toolkit.LogHelper;

/**
 * Debug logging: print writes only in a debuggable build, error always writes. Static and
 * Context-free, so it also works outside the app process.
 */
public class Dbg {

    public static void print(Object... messages) {
        if (MainApp.isDebug()) {
            LogHelper.d(messages);
        }
    }

    public static void error(Object... messages) {
        LogHelper.e(messages);
    }
}

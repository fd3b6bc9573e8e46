/*
 * Holds one app-op entry: its number, names, current and default mode, description and whether it
 * is a runtime op. It also turns mode words and AppOpsManager mode values into Chinese labels for
 * the list rows.
 */
package com.jalvalin.graybox.permission;

import android.app.AppOpsManager;

public class AppOp {
    /**
     * Marks a mode that was missing or not recognized; it matches none of the five AppOpsManager
     * modes handled here.
     */
    public static final int MODE_UNKNOWN = -1;

    public int op;
    public String opName;
    public String opstr;
    public String opstrName;
    public int mode = MODE_UNKNOWN;
    public int defaultMode = MODE_UNKNOWN;
    public String desc;
    public boolean isRuntime;

    /**
     * Maps the exact, case-sensitive words allow, deny, ignore, default and foreground to
     * AppOpsManager modes, with deny giving MODE_ERRORED; null, empty or any other text gives
     * MODE_UNKNOWN.
     */
    public static int parseMode(String mode) {
        if(mode != null && mode.length() != 0) {
            if(mode.equals("allow")) {
                return AppOpsManager.MODE_ALLOWED;
            }
            if(mode.equals("deny")) {
                return AppOpsManager.MODE_ERRORED;
            }
            if(mode.equals("ignore")) {
                return AppOpsManager.MODE_IGNORED;
            }
            if(mode.equals("default")) {
                return AppOpsManager.MODE_DEFAULT;
            }
            if(mode.equals("foreground")) {
                return AppOpsManager.MODE_FOREGROUND;
            }
        }
        return MODE_UNKNOWN;
    }

    /**
     * For MODE_DEFAULT the label shows what the default resolves to when that is known, e.g.
     * defaultMode MODE_ALLOWED gives 默认允许, while an unknown or default defaultMode gives plain 默认.
     */
    public String getModeDesc() {
        if(mode == AppOpsManager.MODE_DEFAULT) {
            if(defaultMode == MODE_UNKNOWN || defaultMode == AppOpsManager.MODE_DEFAULT) {
                return "默认";
            }
            return "默认" + modeToStr(defaultMode);
        } else {
            return modeToStr(mode);
        }
    }

    public boolean isAllow() {
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private String modeToStr(int mode) {
        switch(mode) {
            case AppOpsManager.MODE_ALLOWED:
                return "允许";
            case AppOpsManager.MODE_IGNORED:
                return "忽略";
            case AppOpsManager.MODE_DEFAULT:
                return "默认";
            case AppOpsManager.MODE_ERRORED:
                return "拒绝";
            case AppOpsManager.MODE_FOREGROUND:
                return "前台";
            default:
                return "未知";
        }
    }
}

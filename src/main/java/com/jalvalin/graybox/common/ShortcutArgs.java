/*
 * Plain holder for a shortcut target: a package name and main-entry flag, plus optional id,
 * action, URI, class name and extra parameters.
 */
package com.jalvalin.graybox.common;

import androidx.annotation.NonNull;

import java.util.Map;

public class ShortcutArgs {
    public ShortcutArgs() {
    }

    public ShortcutArgs(@NonNull String pkgName, boolean isMain) {
        this.packageName = pkgName;
        this.isMain = isMain;
    }

    public String packageName;
    public boolean isMain;

    public String id;
    public String action;
    public String uri;
    public String className;
    public Map<String, ?> params;
}

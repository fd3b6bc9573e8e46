/*
 * Callback taking an installed package's name and an integer status.
 */
package com.jalvalin.graybox.safe;

public interface OnPackageInstallListener {
    void onPackageInstalled(String pkgName, int status);
}

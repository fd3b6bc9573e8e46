/*
 * Builds intent action strings once, at class load, by adding fixed suffixes to the value
 * PkgID.getMe() returns.
 */
package com.jalvalin.graybox.common;

public class ActionID {
    public final static String ACTION_UPDATE_HOME_ALPHA = PkgID.getMe() + ".intent.ACTION_UPDATE_HOME_ALPHA";

    public final static String ACTION_ADD_BOX = PkgID.getMe() + ".intent.ACTION_ADD_BOX";

    public final static String ACTION_FREEZE_APPS = PkgID.getMe() + ".intent.ACTION_FREEZE_APPS";

}

/*
 * Shared constants; the alpha seeds Config's floating-window transparency default.
 */
package com.jalvalin.graybox.common;

public class Constants {

    // 悬浮窗默认透明度
    public static final int DEFAULT_HOME_ALPHA = 50;

}

/*
 * Declares an abstract, empty BaseActivity subtype for other screens to extend.
 */
package com.jalvalin.graybox.ui.activity;

public abstract class SplashActivity extends BaseActivity {
}

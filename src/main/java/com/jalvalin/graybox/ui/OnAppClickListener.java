/*
 * Callback for a tap on an app item, with its view, position and App.
 */
package com.jalvalin.graybox.ui;

import android.view.View;

import com.jalvalin.graybox.app.App;

public interface OnAppClickListener {
    void onAppClick(View view, int position, App app);
}

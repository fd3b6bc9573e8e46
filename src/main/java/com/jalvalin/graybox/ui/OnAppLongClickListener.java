/*
 * Callback for a long press on an app item, with its view, position and App.
 */
package com.jalvalin.graybox.ui;

import android.view.View;

import com.jalvalin.graybox.app.App;

public interface OnAppLongClickListener {
    void onAppLongClick(View view, int position, App app);
}

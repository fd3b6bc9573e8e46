/*
 * Callback carrying a view's new width and height along with its previous ones.
 */
package com.jalvalin.graybox.ui;

import android.view.View;

public interface OnSizeChangeListener {
    void onSizeChanged(View view, int w, int h, int oldw, int oldh);
}

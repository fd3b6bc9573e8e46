package com.jalvalin.graybox.widget;

import android.view.KeyEvent;
import android.view.View;

public interface DispatchKeyEventListener {

    /**
     * @return the result the view gives for its own dispatchKeyEvent
     */
    boolean dispatchKeyEvent(View v, KeyEvent event);
}

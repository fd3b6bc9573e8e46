/*
 * When run, it calls onFinish on the callbacks given to setCallbacks; if none were set, it does
 * nothing.
 */
package com.jalvalin.graybox.common;

public class ShortcutRunnable implements Runnable {
    @Override
    public void run() {
        if (callbacks != null) {
            callbacks.onFinish();
        }
    }
    private ShortcutHelper.OnShortcutCallbacks callbacks;
    public void setCallbacks(ShortcutHelper.OnShortcutCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}

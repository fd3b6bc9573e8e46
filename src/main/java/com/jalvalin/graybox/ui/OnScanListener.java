/*
 * Listener with two callbacks, onScan and onSuccess, that take no arguments.
 */
package com.jalvalin.graybox.ui;

public interface OnScanListener {
    void onScan();
    void onSuccess();
}

/*
 * Turns screen, unlock, system-dialog and charging broadcasts into calls on a single listener. The
 * setAllow* flags decide which actions start() adds to the IntentFilter, so they must be set
 * before start(). Changing them later takes effect only after stop() and start() again.
 * User-present and user-unlocked are always registered, screen on/off by default, and
 * system-dialog and charging only when enabled.
 */
package com.jalvalin.graybox.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvalin.graybox.application.Dbg;

public class ScreenStateManager {
    private OnScreenStateListener onScreenStateListener;
    /**
     * Screen on/off is on by default; the system and charge flags default to false.
     */
    private boolean isAllowScreenListener = true;
    private boolean isAllowSystemListener;
    private boolean isAllowChargeListener;
    /**
     * Tracks registration, so repeated start() calls register only once and stop() never
     * unregisters a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean mScreenReceiverEnabled;
    public void start() {
        if (mScreenReceiverEnabled) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        if (isAllowScreenListener) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        if (isAllowSystemListener) {
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }
        if (isAllowChargeListener) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        mContext.registerReceiver(mScreenStateReceiver, filter);
        mScreenReceiverEnabled = true;
    }
    public void stop() {
        if (!mScreenReceiverEnabled) return;
        mContext.unregisterReceiver(mScreenStateReceiver);
        mScreenReceiverEnabled = false;
    }

    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // The listener is read on every broadcast, so it can be set after start(); while it is
            // null, events are dropped.
            if (onScreenStateListener == null) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Dbg.print("ACTION_SCREEN_OFF");
                onScreenStateListener.onScreenStateChanged(false);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Dbg.print("ACTION_SCREEN_ON");
                onScreenStateListener.onScreenStateChanged(true);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Dbg.print("ACTION_USER_PRESENT");
                onScreenStateListener.onScreenWakeup();
            } else if (intent.getAction().equals(Intent.ACTION_USER_UNLOCKED)) {
                Dbg.print("ACTION_USER_UNLOCKED");
                onScreenStateListener.onUserUnlocked();
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                // The reason extra may be absent, in which case null is passed on.
                String reason = intent.getStringExtra("reason");  //关闭系统对话框的原因
                onScreenStateListener.onSystemEvent(reason);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                onScreenStateListener.onPowerStateChanged(true);
            }else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                onScreenStateListener.onPowerStateChanged(false);
            }
        }
    };

    public void setAllowScreenListener(boolean allow) {
        isAllowScreenListener = allow;
    }

    public void setAllowChargeListener(boolean isAllowChargeListener) {
        this.isAllowChargeListener = isAllowChargeListener;
    }

    public void setAllowSystemListener(boolean isAllowSystemListener) {
        this.isAllowSystemListener = isAllowSystemListener;
    }

    public void setOnScreenStateListener(OnScreenStateListener listener) {
        onScreenStateListener = listener;
    }

    private Context mContext;

    public ScreenStateManager(Context context){
        // start() and stop() both use this context, which keeps registration and unregistration on
        // the same object.
        mContext = context;
    }

    public interface OnScreenStateListener{
        void onScreenStateChanged(boolean isOn);
        void onPowerStateChanged(boolean isOn);
        void onSystemEvent(String value);
        void onScreenWakeup();
        void onUserUnlocked();
    }
}

package com.jalvalin.graybox.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ContextHelper {

    /**
     * Registers on the given context, which must also unregister it. From API 33 the receiver is
     * not exported: the app's broadcasts reach it through setPackage.
     */
    public static Intent registerReceiver(Context context, IntentFilter filter, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    public static Context withApp(Context context) {
        return context.getApplicationContext();
    }
}

/*
 * ShellCommandManager that runs each command in a su shell through RootHelper.exec and logs the
 * command and the result text, which is null on failure.
 */
package com.jalvalin.graybox.safe;

import android.content.Context;

import com.jalvalin.graybox.application.Dbg;

public class RootManager extends ShellCommandManager {
    private static final String TAG = "RootManager";

    public RootManager(Context context) {
        super(context);
    }

    @Override
    public String exec(String cmd) {
        Dbg.print(TAG, "command=" + cmd);
        String result = RootHelper.exec(cmd);
        Dbg.print(TAG, "result=" + result);
        return result;
    }
}

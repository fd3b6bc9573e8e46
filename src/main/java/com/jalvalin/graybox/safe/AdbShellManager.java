/*
 * Carries out package commands through the app_process server that AdbShellClient reaches, and
 * manages the shell script that launches that server. initManager writes the script to SH_PATH
 * when it is missing or differs from the expected text. exec forwards each command to the server.
 * The disable, hide and suspend overrides check the package's real state when the inherited call
 * reports failure.
 */
package com.jalvalin.graybox.safe;

import android.content.Context;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.utils.FileUtils;
import com.jalvalin.graybox.utils.HashUtils;

import java.io.File;

public class AdbShellManager extends ShellCommandManager {
    private static final String TAG = "AdbShellManager";

    public static final String SH_PATH = "/sdcard/Android/data/com.jalvalin.graybox/files/start.sh";

    /**
     * The command line that runs the exported script through adb shell.
     */
    public static final String SH_COMMAND = "adb shell sh " + SH_PATH;

    public AdbShellClient mShellClient = AdbShellClient.getInstance();

    public AdbShellManager(Context context) {
        super(context);
    }

    public static boolean exportShFile(Context context) {
        File shFile = new File(SH_PATH);
        return FileUtils.save(makeSHCommand(context), shFile);
    }

    /**
     * The script starts app_process in the background with this app's APK as class path and
     * AppShellEntry as main class, discards its output, then prints "success".
     */
    private static String makeSHCommand(Context context) {
        return "nohup app_process -Djava.class.path=" + context.getApplicationInfo().sourceDir +
                " /system/bin " + AppShellEntry.class.getName() +
                " > /dev/null 2>&1 &\n" +
                "echo success\n";
    }

    public static boolean isShFileCreated(Context context) {
        File shFile = new File(SH_PATH);
        if (!shFile.isFile()) {
            return false;
        }
        String shCommand = makeSHCommand(context);
        // Comparing lengths first skips hashing a file that cannot match. The MD5 comparison then
        // confirms the content, ignoring hex case.
        if (shFile.length() != shCommand.length()) {
            return false;
        }
        return HashUtils.calcMd5(shCommand).equalsIgnoreCase(HashUtils.calcFileMd5(shFile));
    }

    public static boolean isServerRunning() {
        // Sends code 201 and counts only a reply with status 202 as a running server. No reply, or
        // any other status, gives false.
        ShellCmd r = AdbShellClient.getInstance().sendAsCmd(ShellCmd.makeCode(201));
        return r != null && r.status == 202;
    }

    @Override
    public void initManager(Context context) {
        super.initManager(context);
        if (!isShFileCreated(context)) {
            exportShFile(context);
        }
    }

    @Override
    public String exec(String cmd) {
        return mShellClient.execShell(cmd);
    }

    @Override
    public boolean disablePackage(String packageName, boolean disable) {
        // When the inherited call fails, waits 50 ms and reports whether the disabled state now
        // matches the request. For example, disable=true succeeds if the package then reads as
        // disabled.
        boolean ret = super.disablePackage(packageName, disable);
        if (ret) return true;
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {}
        return AppManager.isPackageDisabled(packageName) == disable;
    }

    @Override
    public boolean hidePackage(String packageName, boolean hide) {
        boolean ret = super.hidePackage(packageName, hide);
        if (ret) return true;
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {}
        boolean res = isPackageHidden(packageName);
        Dbg.print(TAG, "hidePackage", res, hide);
        return res == hide;
    }


    @Override
    public boolean suspendPackage(String packageName, boolean suspend) {
        boolean ret = super.suspendPackage(packageName, suspend);
        if (ret) return true;
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {}
        return AppManager.isPackageSuspend(packageName) == suspend;
    }
}

/*
 * Declares running shell commands, optionally in a working directory, and reading or setting
 * app-op modes for a package by numeric op or op name.
 */
package com.jalvalin.graybox.safe;

import android.content.Context;

import com.jalvalin.graybox.common.ShellCmd;

public interface IShellCommandManager {
	void initShellService(Context context);                //启动

	ShellCmd execAsCmd(String cmd);

	String exec(String cmd);

	String exec(String cmd, String workdir);

	boolean setAppOpMode(String pkg, int op, int mode);

	boolean setAppOpMode(String pkg, String opStr, int mode);

	int getAppOpMode(String pkg, int op);

	int getAppOpMode(String pkg, String opStr);

	/**
	 * Reads several numeric ops for one package in one call.
	 */
	int[] getAppOpMode(String pkg, int[] ops);
}

/*
 * Carries out package, permission, app-op, user-restriction, install and system-toggle requests by
 * building shell command strings and passing them to exec, which subclasses supply. When
 * isAdminMode() holds, several methods hand the request to the parent implementation instead. Most
 * results are judged from exec's return, where any non-null output counts as success. hidePackage
 * and suspendPackage instead re-read the package state after the command. App-op modes travel as
 * text, converted by modeToAdbMode on the way out and parseAppOpsMode on the way back.
 */
package com.jalvalin.graybox.safe;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.permission.AppOp;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.fragment.SettingsPropsFragment;
import com.jalvalin.graybox.utils.GsonUtils;

import java.io.File;

public abstract class ShellCommandManager extends DpmManager {
	private static final String TAG = ShellCommandManager.class.getSimpleName();

	public ShellCommandManager(Context context) {
		super(context);
	}

	@Override
	public boolean hidePackage(String packageName, boolean hide) {
		if (isAdminMode()) {
			return super.hidePackage(packageName, hide);
		}
		if (hide) {
			execBool("pm disable-user " + packageName);
		} else {
			execBool("pm enable " + packageName);
		}
		// The pm output is ignored; success means the disabled state now equals the requested one,
		// so hiding an already disabled package still returns true.
		boolean disabled = AppManager.isPackageDisabled(packageName);
		Dbg.print(TAG, "hidePackage", disabled, hide);
		return disabled == hide;
	}

	@Override
	public boolean suspendPackage(String packageName, boolean suspend) {
		if (isAdminMode()) {
			return super.suspendPackage(packageName, suspend);
		}
		if (suspend) {
			execBool("pm suspend " + packageName);
		} else {
			execBool("pm unsuspend " + packageName);
		}
		// As in hidePackage, the outcome is read back from the package state rather than from the
		// command's output.
		boolean suspended = AppManager.isPackageSuspend(packageName);
		return suspended == suspend;
	}

	/**
	 * Any non-null output counts as true, even text reporting an error; only a null from exec
	 * means failure.
	 */
	public boolean execBool(String cmd) {
		return exec(cmd) != null;
	}

	@Override
	public void grantPermission(String packageName, String permission) {
		exec("pm grant " + packageName + " " + permission);
	}

	@Override
	public void revokePermission(String packageName, String permission) {
		exec("pm revoke " + packageName + " " + permission);
	}

	@Override
	public boolean setAppOpMode(String pkg, int op, int mode) {
		String output = exec("appops set " + pkg + " " + op + " " + modeToAdbMode(mode));
		// Success means appops printed nothing; any text is taken as an error message.
		return TextTk.isEmptyValue(output);
	}

	@Override
	public boolean setAppOpMode(String pkg, String op, int mode) {
		String output = exec("appops set " + pkg + " " + op + " " + modeToAdbMode(mode));
		return TextTk.isEmptyValue(output);
	}

	@Override
	public int getAppOpMode(String pkg, int op) {
		return parseAppOpsMode(exec("appops get " + pkg + " " + op));
	}

	@Override
	public int getAppOpMode(String pkg, String op) {
		return parseAppOpsMode(exec("appops get " + pkg + " " + op));
	}

	/**
	 * Returns -1 when output is null or no mode is found. A single-line reply such as "OP: value;
	 * extra" uses the text between the first colon and the next semicolon, so if AppOp.parseMode
	 * gives 1 the result is 0xffff0001, the all-ones high half marking this form. A multi-line
	 * reply takes the mode from the first line holding "Default mode:".
	 */
	private int parseAppOpsMode(String output) {
		if (output != null) {
			if (output.trim().contains("\n")) {
				String[] modes = output.split("\n");
				for (String s : modes) {
					int i = s.indexOf("Default mode:");
					if (i != -1) {
						// 13 is the length of "Default mode:", so the substring starts right after
						// the label.
						int m = i + 13;
						int code = AppOp.parseMode(s.substring(m).trim());
						// multi-line output: mode in the high 16 bits, low bits flag it
						return (code << 16) | 3;
					}
				}
			} else {
				int i = output.indexOf(":");
				if (i != -1) {
					int semicolon = output.indexOf(";", i);
					String code_raw = semicolon != -1 ? output.substring(i + 1, semicolon).trim() : output.substring(i + 1).trim();
					int code = AppOp.parseMode(code_raw);
					return code | 0xffff0000;
				}
			}
		}
		return -1;
	}

	@Override
	public int[] getAppOpMode(String pkg, int[] ops) {
		return null;
	}

	@Override
	public ShellCmd execAsCmd(String cmd) {
		String output = exec(cmd);
		if (output != null) {
			return GsonUtils.gsonToBean(output, ShellCmd.class);
		}
		return null;
	}

	@Override
	public boolean setUserRestrictions(String key, boolean enabled) {
		if (isAdminMode()) {
			return super.setUserRestrictions(key, enabled);
		}
		String cmd = "pm set-user-restriction " + key + " " + (enabled ? 1 : 0);
		String output = exec(cmd);
		Dbg.print(TAG, "setUserRestrictions", output);
		return output != null;
	}

	@Override
	public void installPackage(String filePath) {
		installPackage(filePath, null, null, null, null);
	}

	@Override
	public void installPackage(final String apkFile, Integer flags, Integer installReason, Integer installLocation, final OnPackageInstallListener listener) {
		if (isAdminMode()) {
			super.installPackage(apkFile, flags, installReason, installLocation, listener);
			return;
		}
		// An empty path returns without calling the listener, unlike a missing file below.
		if (apkFile == null || apkFile.length() == 0) return;
		File file = new File(apkFile);
		if (!file.isFile()) {
			if (listener != null) {
				listener.onPackageInstalled(null, InstallerManager.STATUS_FAILURE);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The package name is read before installing, so the listener gets it even on
				// failure; it is null when the APK cannot be parsed.
				PackageInfo apkFileInfo = AppManager.getApkFileInfo(apkFile);
				final String pkg = apkFileInfo == null ? null : apkFileInfo.packageName;
				File new_folder = new File("/data/local/tmp/");
				// A millisecond timestamp names the copy, so each install uses its own temporary
				// file.
				File new_apk_file = new File(new_folder, System.currentTimeMillis() + ".apk");
				// A path of plain characters goes as it is (Shizuku's exec runs no shell); any other is
				// single-quoted, each ' turned into '\'', so the shell keeps it one argument.
				String src = apkFile.matches("[\\w@%+=:,./\\P{ASCII}-]+") ? apkFile : SettingsPropsFragment.shellQuote(apkFile);
				exec("cp -f " + src + " " + new_apk_file.getAbsolutePath());
				
				// -r allows replacing an installed package and -t allows test packages; the copy
				// is deleted next whether or not the install succeeded.
				final String res = exec("pm install -r -t " + new_apk_file.getAbsolutePath());
				exec("rm -f " + new_apk_file.getAbsolutePath());
				Dbg.print(TAG, "installPackage", res);
				// The listener runs on the UI thread, and success is judged only by "Success"
				// appearing in pm's output.
				MainApp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							if (res != null && res.contains("Success")) {
								listener.onPackageInstalled(pkg, InstallerManager.STATUS_SUCCESS);
							} else {
								listener.onPackageInstalled(pkg, InstallerManager.STATUS_FAILURE);
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void deletePackage(String packageName) {
		execAsync("pm uninstall " + packageName);
	}

	@Override
	public boolean turnFun(String funName, boolean open) {
		Dbg.print("turnFun", funName, open);
		// Names outside these SysFun keys run no command; every case still returns the parent's
		// result.
		switch (funName) {
			case SysFun.MOBILE_DATA:
				if (open) {
					exec("svc data enable");
				} else {
					exec("svc data disable");
				}
				break;
			case SysFun.WIFI:
				if (open) {
					exec("svc wifi enable");
				} else {
					exec("svc wifi disable");
				}
				break;
			case SysFun.BLUETOOTH:
				if (open) {
					exec("svc bluetooth enable");
				} else {
					exec("svc bluetooth disable");
				}
				break;
			case SysFun.NFC:
				if (open) {
					exec("svc nfc enable");
				} else {
					exec("svc nfc disable");
				}
				break;
			case SysFun.SHARE:
				if (open) {
					exec("settings put global instantshare_state 1");
					exec("settings put global instantshare_rec_state 1");
				} else {
					exec("settings put global instantshare_state -1");
					exec("settings put global instantshare_rec_state -1");
				}
				break;
			case SysFun.LOCATION:
				if (open) {
					// Turning location on enables both network and GPS providers, while turning it
					// off only sets the mode to 0.
					exec("settings put secure location_mode 3");
					exec("settings put secure location_providers_allowed network,gps");
				} else {
					exec("settings put secure location_mode 0");
				}
				break;
		}
		return super.turnFun(funName, open);
	}

	/**
	 * Maps AppOpsManager mode constants to the words the appops command accepts; any other value
	 * gives null.
	 */
	public static String modeToAdbMode(int mode) {
		switch (mode) {
			case AppOpsManager.MODE_ALLOWED:
				return "allow";
			case AppOpsManager.MODE_IGNORED:
				return "ignore";
			case AppOpsManager.MODE_ERRORED:
				return "deny";
			case AppOpsManager.MODE_DEFAULT:
				return "default";
			case AppOpsManager.MODE_FOREGROUND:
				return "foreground";
			default:
				return null;
		}
	}

	@Override
	public boolean forceStopPackage(String packageName) {
		String output = exec("am force-stop " + packageName);
		return output != null;
	}

	@Override
	public String getSerial() {
		String sn = super.getSerial();
		// getprop runs only when the parent returns null or empty; its output is trimmed, and
		// blank output gives null.
		if (sn == null || sn.length() == 0) {
			String s = exec("getprop ro.serialno");
			Dbg.print("getSerial=", s);
			if (TextTk.has(s)) {
				return s.trim();
			}
		} else {
			return sn;
		}
		return null;
	}

}

/*
 * Installs and uninstalls packages. Below Android P it calls PackageManager.installPackage through
 * reflection with an observer. From P on it reads the APK's package name, creates a
 * PackageInstaller session whose installFlags are set through reflection, copies the APK into the
 * session on a background thread, then commits it on the main handler. A SessionCallback reports
 * the result. Listeners always receive STATUS_SUCCESS or STATUS_FAILURE. mSessionCallbacks keeps
 * each registered callback under its listener until it finishes. deletePackage uses the public
 * uninstall when flag is 0 and a reflective overload that takes flags otherwise.
 */
package com.jalvalin.graybox.safe;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.GlobalHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class InstallerManager {

	private static final int OP_MODE_INVALID = -1;
	/**
	 * Native result code for success in the pre-P observer; any other code is reported as
	 * STATUS_FAILURE.
	 */
	private static final int INSTALL_SUCCEEDED = 1;              //安装成功
	private static final int INSTALL_REPLACE_EXISTING = 2;
	private static final int INSTALL_ALLOW_TEST = 4;
	private static final int INSTALL_ALLOW_DOWNGRADE = 128;
	private static final int INSTALL_BYPASS_LOW_TARGET_SDK_BLOCK = 16777216;   // 低targetSdkversion

	//安装，卸载返回码
	public static final int STATUS_SUCCESS = 0;              //返回正确
	public static final int STATUS_FAILURE = 1;

	//删除应用成功
	private static final int DELETE_SUCCEEDED = 1;
	private static final int DELETE_SYSTEM_APP = 4;

	public interface OnPackageDeleteListener {
		void onPackageDeleted(String packageName, int returnCode);
	}

	/**
	 * Keyed by listener, so a second install with the same listener replaces the stored callback;
	 * entries are removed in onFinished, or when opening or committing the session fails.
	 */
	private Map<OnPackageInstallListener, PackageInstaller.SessionCallback> mSessionCallbacks = new HashMap<>();

	/**
	 * Logs with an empty tag; the overload below tags the message with the caller's location.
	 */
	protected void logErr(Throwable t) {
		LogMgr.e("", t.toString());
	}

	protected void logErr(String where, Throwable t) {
		LogMgr.e(where, t.toString());
	}

	/**
	 * Pre-P path ignores flags, installReason and installLocation and always uses
	 * INSTALL_REPLACE_EXISTING. True means the call went through, with the result coming later
	 * through the observer. False means the listener was already told of the failure.
	 */
	public boolean installPackage(final String path, Integer flags, Integer installReason, Integer installLocation, OnPackageInstallListener listener) {
		Dbg.print("installPackage", path, flags, installReason, installLocation);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {               // 安装应用   版本小于9.0的调用
			IPackageInstallObserver.Stub stub = new IPackageInstallObserver.Stub() {
				@Override
				public void packageInstalled(String packageName, int returnCode) throws RemoteException {                //安装结果回调
					if (listener != null) {
						listener.onPackageInstalled(packageName, returnCode == INSTALL_SUCCEEDED ? STATUS_SUCCESS : STATUS_FAILURE);
					}
				}
			};
			try {
				String methodName = "installPackage";
				Class<?>[] parameterTypes = {
						Uri.class,
						IPackageInstallObserver.class,
						Integer.TYPE,
						String.class
				};
				// Reflection is used because this method is hidden from the SDK; the trailing
				// String argument is passed as null.
				java.lang.reflect.Method method = PackageManager.class.getMethod(methodName, parameterTypes);    //安装包
				method.invoke(
						AppManager.getPackageManager(),
						Uri.fromFile(new File(path)),
						stub,
						INSTALL_REPLACE_EXISTING,
						null);
				return true;
			} catch (Exception e) {
				if (listener != null) {
					// No package name is known here because the call failed before any result came
					// back.
					listener.onPackageInstalled(null, STATUS_FAILURE);              //安装失败返回
				}
			}
		} else {
			return installPackageFromP(path, flags, installReason, installLocation, listener);         //9.0及以上的安装
		}
		return false;
	}

	private boolean installPackageFromP(final String path, Integer flags, Integer installReason, Integer installLocation, final OnPackageInstallListener listener) {
		// Stays -1 when anything before createSession throws, and the check below relies on that.
		int sessionId = -1;
		String apkPackageName = null;
		PackageInstaller installer = null;
		try {
			PackageManager pm = AppManager.getPackageManager();      //得到PackageManager类  PackageManager  这个类的意思是对包的管理
			// When the archive cannot be parsed, apkPackageName stays null and the install is
			// refused below.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);  //解析安装包信息

			if (packageInfo != null) {

				apkPackageName = packageInfo.packageName;             //安装包得名字
			}
			installer = pm.getPackageInstaller();               //得到PackageInstaller
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);  //安装模式   完整安装
			if (installLocation != null) {
				params.setInstallLocation(installLocation);        //表示安装应用存放到内置、外置存放的路径
			}
			// installFlags has no public setter, so it is written through reflection; flags passed
			// in replace the defaults rather than being OR'ed with them.
			Field installFlags = PackageInstaller.SessionParams.class.getField("installFlags");   //表示安装可选项标志
			installFlags.setAccessible(true);
			if (flags != null) {
				installFlags.set(params, flags);         //传入了标志就直接使用
			} else {
				int realFlags = installFlags.getInt(params);     //得到标志值
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

					// Added to the existing bits: 0x1000000 | 0x80 | 0x4 | 0x2 adds 0x1000086; the
					// branch below adds 0x86.
					realFlags |= INSTALL_BYPASS_LOW_TARGET_SDK_BLOCK | INSTALL_ALLOW_DOWNGRADE | INSTALL_ALLOW_TEST | INSTALL_REPLACE_EXISTING;
				} else {
					realFlags |= INSTALL_ALLOW_DOWNGRADE | INSTALL_ALLOW_TEST | INSTALL_REPLACE_EXISTING;
				}
				installFlags.set(params, realFlags);
				Dbg.print("realFlags", Integer.toHexString(realFlags));
			}
			if (installReason != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				params.setInstallReason(installReason);            //安装原因
			}
			// Declared size must match what transferApkFile writes; File.length is 0 for a missing
			// file.
			params.setSize(new File(path).length());              //apk 大小

			sessionId = installer.createSession(params);        //创建安装会话
			Dbg.print("mSessionId", sessionId);
		} catch (Throwable e) {
			logErr(e);
		}
		final String packageName = apkPackageName;
		final PackageInstaller packageInstaller = installer;
		final int finalSessionId = sessionId;
		// Goes ahead only when a session exists and the package name is known; otherwise it
		// abandons any created session, reports failure at once and returns false.
		if (sessionId != -1 && packageName != null) {      //正常会顺利安装应用
			// Copying runs off the calling thread, and both outcomes are posted to the main
			// handler so the listener runs there.
			new Thread() {
				@Override
				public void run() {
					super.run();
                    boolean copySuccess = transferApkFile(path, finalSessionId);     //将apk写入会话
					Dbg.print("copySuccess", copySuccess);
					if (copySuccess) {
						MainApp.getHandler().post(new Runnable() {
							@Override
							public void run() {
								execInstallAPP(packageInstaller, finalSessionId, packageName, listener);
							}
						});
					} else {
						packageInstaller.abandonSession(finalSessionId);
						MainApp.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onPackageInstalled(packageName, STATUS_FAILURE);  //安装失败
								}
							}
						});
					}
				}
			}.start();
			// True means the install has started, not that it succeeded.
			return true;
		}  else {
			if (sessionId != -1) {
				packageInstaller.abandonSession(sessionId);
			}
			if (listener != null) {
				listener.onPackageInstalled(packageName, STATUS_FAILURE);
			}
			return false;
		}
	}

	private boolean transferApkFile(String path, int sessionId) {
		InputStream in = null;
		OutputStream out = null;
		PackageInstaller.Session session = null;
		try {
			File file = new File(path);
			// Opens the session again by id on the worker thread.
			session = AppManager.pm.getPackageInstaller().openSession(sessionId);        //获得session
			// Writes a single "base.apk" entry from offset 0, declaring the full file length.
			out = session.openWrite("base.apk", 0, file.length());            //session打开流
			in = new FileInputStream(file);
			// 1 MiB buffer; read returns -1 at end of file, and each chunk writes only the c bytes
			// read.
			byte[] buffer = new byte[1024 * 1024];              // 字节数组
			int c;
			while ((c = in.read(buffer)) != -1) {             //读完了就退出
				out.write(buffer, 0, c);
			}
			// fsync runs before true is returned, so the data is on disk before commit.
			session.fsync(out);               // 确保数据写入磁盘

			return true;
		} catch (Throwable t) {
			logErr(t);
		} finally {
			// Closed whether or not the copy succeeded; execInstallAPP opens the session again by
			// id for commit.
			if (session != null)
				session.close();
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
				logErr(e);
			}
		}
		return false;
	}

	/**
	 * 执行安装应用
	 */
	private void execInstallAPP(final PackageInstaller packageInstaller, final int sessionId,
								final String packageName, final OnPackageInstallListener listener) {
		Dbg.print("execInstallAPP", sessionId, packageName);
            PackageInstaller.Session session = null;
		PackageInstaller.SessionCallback sessionCallback = null;
		try {
			// Only onFinished acts; it fires once the committed session ends, successfully or not.
			sessionCallback =
					new PackageInstaller.SessionCallback() {
						@Override
						public void onCreated(int sessionId) {
						}

						@Override
						public void onBadgingChanged(int sessionId) {
						}

						@Override
						public void onActiveChanged(int sessionId, boolean active) {
						}

						@Override
						public void onProgressChanged(int sessionId, float progress) {
						}

						@Override
						public void onFinished(int sessionId, boolean success) {
							// The map entry is removed and the callback unregistered before the
							// listener is notified, so nothing stays registered after the result.
							if (listener != null) {
								mSessionCallbacks.remove(listener);       //移除监听安装
							}
							packageInstaller.unregisterSessionCallback(this);           //注销会话回调
							if (listener != null) {
								listener.onPackageInstalled(packageName, success ? STATUS_SUCCESS : STATUS_FAILURE);   //安装监听
							}
						}
					};

			if (listener != null) {
				mSessionCallbacks.put(listener, sessionCallback);
			}
			// Registered before commit so the onFinished call for this session is not missed.
			packageInstaller.registerSessionCallback(sessionCallback);       //注册安装会话监听

			session = packageInstaller.openSession(sessionId);
			Intent installService = new Intent();

			// Empty broadcast intent with request code 1; the result is read from the session
			// callback above.
			PendingIntent pi = PendingIntent.getBroadcast(GlobalHelper.getContext(), 1,
					installService, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			session.commit(pi.getIntentSender());             //提交
			Dbg.print("提交安装成功", packageName);
		} catch (Exception e) {
			logErr("execInstallAPP", e);
			// Any failure here undoes the registration and the map entry, then reports
			// STATUS_FAILURE.
			packageInstaller.unregisterSessionCallback(sessionCallback);
			if (listener != null) {
				mSessionCallbacks.remove(listener);
				listener.onPackageInstalled(packageName, STATUS_FAILURE);
			}
		} finally {
			// Closes this handle; the committed session goes on without it.
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * flag 0 uses the public uninstall with no IntentSender, so no result comes back. A nonzero
	 * flag calls the overload that takes flags through reflection. Errors are only logged and
	 * nothing is returned.
	 */
	public void deletePackage(String packageName, int flag) {
		PackageManager pm = AppManager.getPackageManager();
		PackageInstaller packageInstaller = pm.getPackageInstaller();
		try {
			if (flag == 0) {
				packageInstaller.uninstall(packageName, null);
			} else {
				String methodName = "uninstall";
				Class<?>[] parameterTypes = {
						String.class,
						Integer.TYPE,
						IntentSender.class
				};
				java.lang.reflect.Method method = PackageInstaller.class.getMethod(methodName, parameterTypes);
				method.setAccessible(true);
				method.invoke(packageInstaller, packageName, flag, null);
			}
		} catch (Throwable e) {
			logErr("deletePackage", e);
		}
	}
}

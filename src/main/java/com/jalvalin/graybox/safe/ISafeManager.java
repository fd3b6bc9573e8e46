/*
 * Declares device-management operations on packages and on the device: uninstalling, disabling,
 * freezing, hiding, suspending and force-stopping apps, installing APKs, device admin and owner
 * state, uninstall blocking, runtime permission grants, delegated scopes, user restrictions, a
 * list of control-disabled packages, a Wi-Fi SSID policy, backup service state and device
 * identifiers. Most setters return a boolean, and each has a matching getter or check.
 */
package com.jalvalin.graybox.safe;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;
import java.util.Set;

public interface ISafeManager {
	void initManager(Context context);              //初始化管理者

	void releaseManager();

	void deletePackage(String packageName);            //删除应用

	/**
	 * 禁用或启用应用
	 *
	 * @param packageName 隔离对象
	 * @param disable     true:隔离 false:解除隔离
	 */
	boolean disablePackage(String packageName, boolean disable);      // 隔离应用

	/**
	 * freeze, hide and suspend take a flag, so one method both applies and lifts each state.
	 */
	boolean freezePackage(String packageName, boolean freeze);

	boolean hidePackage(String packageName, boolean hide);

	boolean hidePackagePMS(String packageName, boolean hide);

	boolean suspendPackage(String packageName, boolean suspend);

	boolean forceStopPackage(String packageName);

	/**
	 * 安装应用
	 * @param file  路径
	 */
	void installPackage(String file);

	/**
	 * Null flags, reason or location leave the implementation to choose its own values; the
	 * listener receives the result.
	 */
	void installPackage(String file, Integer flags, Integer installReason, Integer installLocation, OnPackageInstallListener listener);

	boolean setDeviceAdmin(ComponentName admin, boolean enable);
	boolean isDeviceAdmin(ComponentName admin);
	boolean setDeviceOwner(boolean owner);
	boolean isDeviceOwner();
	boolean setUninstallBlocked(String packageName, boolean blocked);
	boolean isUninstallBlocked(String packageName);

	/**禁用或启用功能
	 *
	 * @param funName
	 * @param turn true:开启功能 false:禁用功能
	 */
	boolean turnFun(String funName, boolean turn);

	boolean isFunTurnOn(String funName);
	String getSerial();
	String getDeviceId();
	String getDeviceMac();
	boolean setBackupServiceEnabled(boolean enabled);
	boolean isBackupServiceEnabled();
	void grantPermission(String pkg, String permission);
	void revokePermission(String pkg, String permission);
	int getPermissionGrantState(String pkg, String permission);
	/**
	 * grantState is an int state, read back through getPermissionGrantState for the same package
	 * and permission.
	 */
	boolean setPermissionGrantState(String pkg, String permission, int grantState);
	List<String> getDelegatedScopes(String pkg);
	boolean setDelegatedScopes(String pkg, List<String> scopes);
	List<String> getDelegatePackagesByScope(String scope);

	boolean setUserRestrictions(String key, boolean enable);
	boolean hasUserRestrictions(String key);
	Set<String> getUserRestrictions();

	boolean setControlDisabledPackages(List<String> packages);

	List<String> getControlDisabledPackages();

	/**
	 * isWhiteMode picks an allow list over a deny list; list holds the SSIDs it applies to.
	 */
	boolean setWifiSsidPolicy(boolean isWhiteMode, List<String> list);

	/**
	 * Returns the mode and SSID list last set through setWifiSsidPolicy.
	 */
	WifiSsidRule getWifiSsidPolicy();
}

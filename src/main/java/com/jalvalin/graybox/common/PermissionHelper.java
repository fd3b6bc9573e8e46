/*
 * Reads the permissions that an installed package or an APK file requests and classifies them,
 * either by a fixed table that maps runtime permission names to group names or by the protection
 * level the PackageManager reports. The table is used in both directions: permission to group
 * decides what counts as runtime, and group to permissions expands a group back to its members.
 * Group names are finally turned into display names with a sort value for ordering. Lookup
 * failures are caught and printed, so callers get null or an empty result instead of an exception.
 */
package com.jalvalin.graybox.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.permission.PermissionName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 权限助手
 */

public class PermissionHelper {
	//常量
	public static final class Permission{
		/**
		 * Only this constant is used as a switch case label below, which requires it to stay a
		 * compile-time constant.
		 */
		public static final String ACCESS_BACKGROUND_LOCATION="android.permission.ACCESS_BACKGROUND_LOCATION";
		public static final String GET_INSTALLED_APPS="com.android.permission.GET_INSTALLED_APPS";
		public static final String QUERY_ALL_PACKAGES="android.permission.QUERY_ALL_PACKAGES";
		public static final String ACCESS_MEDIA_LOCATION="android.permission.ACCESS_MEDIA_LOCATION";
		public static final String MANAGE_EXTERNAL_STORAGE="android.permission.MANAGE_EXTERNAL_STORAGE";
		public static final String HW_POPUP_BACKGROUND_WINDOW="com.huawei.permission.POPUP_BACKGROUND_WINDOW";
	}
	
	/**
	 * 获取程序的运行时权限列表
	 * @param c 上下文
	 * @param packageName 包名
	 */
	public static List<String> getRuntimePermissionList(Context c,String packageName){
		// The declared set can be null for an unknown package or one with no requests; the list
		// then stays empty, never null.
		Set<String> permissions=getDeclaredPermissionList(c,packageName);
		List<String> runtimePermissions=new ArrayList<>();
		if(permissions!=null&&!permissions.isEmpty()){
			for(String permission : permissions){
				if(isRuntimePermission(permission)){
					runtimePermissions.add(permission);
				}
			}
		}
		return runtimePermissions;
	}
	
	/**
	 * 获取程序的危险权限列表
	 * @param c 上下文
	 * @param packageName 包名
	 */
	public static List<String> getDangerousPermissionList(Context c,String packageName){
		Set<String> permissions=getDeclaredPermissionList(c,packageName);
		List<String> dangerousPermission=new ArrayList<>();
		PackageManager pm=c.getPackageManager();
		if(permissions!=null&&!permissions.isEmpty()){
			for(String permission : permissions){
				try {
					// A permission unknown to this device throws NameNotFoundException; the catch
					// is inside the loop, so the remaining permissions are still checked.
					PermissionInfo permissionInfo=pm.getPermissionInfo(permission,0);
					// Before P the base level is taken from the low bits of protectionLevel; from
					// P getProtection returns it directly, so extra flag bits do not spoil the
					// equality test.
					int protectionLevel=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) 
						? permissionInfo.getProtection() 
						: permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
					if(protectionLevel==PermissionInfo.PROTECTION_DANGEROUS){
						dangerousPermission.add(permission);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dangerousPermission;
	}
	
	/**
	 * 列出应用包含的运行时权限
	 * @param c 上下文
	 * @param packageName 包名
	 * @return 运行时权限数组
	 */
	public static String[] getRuntimePermissions(Context c,String packageName){
		List<String> permission=getRuntimePermissionList(c,packageName);
		// Unlike the list methods, an empty result is returned as null, so callers must
		// null-check.
		if(permission!=null&&permission.size()>0){
			String[] p=new String[permission.size()];
			permission.toArray(p);
			return p;
		}
		return null;
	} 
	
	/**
	 * 获取已经申请的权限列表
	 * @param c 上下文
	 * @param p 包名
	 * @return 权限集合
	 */
	public static Set<String> getDeclaredPermissionList(Context c,String p){
		PackageManager pm=c.getPackageManager();
		try {
			// Flags come from AppManager.makePMFlags around GET_PERMISSIONS; a package that is not
			// installed throws and ends in the catch.
			PackageInfo pi=pm.getPackageInfo(p,AppManager.makePMFlags(PackageManager.GET_PERMISSIONS));
			// Both a missing package and an empty request list give null; the HashSet drops
			// duplicate names and keeps no order.
			if(has(pi.requestedPermissions)){
				Set<String> set=new HashSet<>();
				set.addAll(Arrays.asList(pi.requestedPermissions));
				return set;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 从APK文件里找出已经申请的权限列表
	 * @param c 上下文
	 * @param p apk路径
	 * @return 权限集合
	 */
	public static Set<String> getDeclaredPermissionListFromApk(Context c,String p){
		PackageManager pm=c.getPackageManager();
		try {
			// getPackageArchiveInfo returns null for a file it cannot parse, which is checked
			// before the array is read.
			PackageInfo pi=pm.getPackageArchiveInfo(p,AppManager.makePMFlags(PackageManager.GET_PERMISSIONS));
			if(pi!=null&&has(pi.requestedPermissions)){
				return new HashSet<>(Arrays.asList(pi.requestedPermissions));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * True only for a non-null array with at least one element.
	 */
	private static boolean has(Object[] a){
		if(a!=null&&a.length>0) return true;
		return false;
	}
	
	
	/**
	 * 是否运行时权限
	 * @param p 权限字符串
	 */
	public static boolean isRuntimePermission(String p){
		// Runtime here means listed in the group table below, so a permission missing from that
		// table is not runtime even if the system marks it dangerous.
		if(getPermissionGroupByPermissionName(p)!=null) return true;
		return false;
	}
	
	/**
	 * 根据权限名获取权限组名
	 * @param p 权限名
	 * @return 权限组名
	 */
	public static String getPermissionGroupByPermissionName(String p){
		// Switching on a null string throws NullPointerException, so p must not be null. Example:
		// ACCESS_BACKGROUND_LOCATION falls through to the LOCATION group.
		switch(p){
			case "android.permission.READ_CONTACTS":
			case "android.permission.WRITE_CONTACTS":
			case "android.permission.GET_ACCOUNTS":
			return "android.permission-group.CONTACTS";
			case "android.permission.READ_PHONE_STATE":
			case "android.permission.CALL_PHONE":
			case "android.permission.READ_CALL_LOG":
			case "android.permission.WRITE_CALL_LOG":
			case "com.android.voicemail.permission.ADD_VOICEMAIL":
			case "android.permission.USE_SIP":
			case "android.permission.PROCESS_OUTGOING_CALLS":
			return "android.permission-group.PHONE";
			case "android.permission.READ_CALENDAR":
			case "android.permission.WRITE_CALENDAR":
			return "android.permission-group.CALENDAR";
			case "com.android.permission.GET_INSTALLED_APPS":
			// This permission has no group and maps to itself, so it still counts as runtime and
			// shows as its own entry.
			return "com.android.permission.GET_INSTALLED_APPS";
			case "android.permission.CAMERA":
			return "android.permission-group.CAMERA";
			case Permission.ACCESS_BACKGROUND_LOCATION:
			case "android.permission.ACCESS_FINE_LOCATION":
			case "android.permission.ACCESS_COARSE_LOCATION":
			return "android.permission-group.LOCATION";
			case "android.permission.SEND_SMS":
			case "android.permission.RECEIVE_SMS":
			case "android.permission.READ_SMS":
			case "android.permission.RECEIVE_WAP_PUSH":
			case "android.permission.RECEIVE_MMS":
			return "android.permission-group.SMS";
			case "android.permission.BODY_SENSORS":
			return "android.permission-group.SENSORS";
			case "android.permission.READ_EXTERNAL_STORAGE":
			case "android.permission.WRITE_EXTERNAL_STORAGE":
			return "android.permission-group.STORAGE";
			case "android.permission.RECORD_AUDIO":
			return "android.permission-group.MICROPHONE";
			default:return null;
		}
	}
	
	/**
	 * 根据权限名获取权限组名，无对应权限组时返回权限名本身
	 * @param p 权限名
	 * @return 权限组名或权限名
	 */
	public static String getPermissionGroupByPermissionNameNotNull(String p){
		String permission=getPermissionGroupByPermissionName(p);
		// Example: android.permission.INTERNET is not in the table, so it comes back unchanged.
		if(permission!=null) return permission;	
		return p;
	}
	
	/**
	 * 根据权限组名获取权限名称
	 * @param g 权限组
	 * @return 权限列表
	 */
	public static String[] getPermissionsGroupByGroupName(String g){
		// Mirrors the permission-to-group table, except that GET_INSTALLED_APPS has no case here
		// and yields null.
		switch(g){
			case "android.permission-group.CONTACTS":
			return new String[]{"android.permission.READ_CONTACTS","android.permission.WRITE_CONTACTS","android.permission.GET_ACCOUNTS"};
			case "android.permission-group.PHONE":
			return new String[]{"android.permission.READ_PHONE_STATE","android.permission.CALL_PHONE","android.permission.READ_CALL_LOG","android.permission.WRITE_CALL_LOG","com.android.voicemail.permission.ADD_VOICEMAIL","android.permission.USE_SIP","android.permission.PROCESS_OUTGOING_CALLS"};
			case "android.permission-group.CALENDAR":
			return new String[]{"android.permission.READ_CALENDAR","android.permission.WRITE_CALENDAR"};
			case "android.permission-group.CAMERA":
			return new String[]{"android.permission.CAMERA"};
			case "android.permission-group.LOCATION":
			return new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION",Permission.ACCESS_BACKGROUND_LOCATION};
			case "android.permission-group.STORAGE":
			// From R the storage group also expands to MANAGE_EXTERNAL_STORAGE, which has no entry
			// in the forward table.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
				return new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE",Permission.MANAGE_EXTERNAL_STORAGE};
			}
			return new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
			case "android.permission-group.SMS":
			return new String[]{"android.permission.SEND_SMS","android.permission.RECEIVE_SMS","android.permission.READ_SMS","android.permission.RECEIVE_WAP_PUSH","android.permission.RECEIVE_MMS"};
			case "android.permission-group.SENSORS":
			return new String[]{"android.permission.BODY_SENSORS"};
			case "android.permission-group.MICROPHONE":
			return new String[]{"android.permission.RECORD_AUDIO"};
			default:return null;
		}
	}
	
	/**
	 * 权限组名转权限显示名
	 * @param p 权限
	 * @return 含显示名和排序值的权限名称，无法识别时返回null
	 */
	public static PermissionName permissionGroupToName(String p){
		if(p==null) return null;
		PermissionName pn=new PermissionName();
		// Known groups get sort values 1 to 10; a name resolved by
		// AppManager.getPermissionSummaryName gets 1000, so it orders after them, and an
		// unresolved string gives null.
		switch(p){
			case "android.permission-group.CONTACTS":
			pn.name="通讯录";
			pn.sort=3;
			break;
			case "android.permission-group.PHONE":
			pn.name="电话";
			pn.sort=5;
			break;
			case "android.permission-group.CALENDAR":
			pn.name="日历";
			pn.sort=7;
			break;
			case "com.android.permission.GET_INSTALLED_APPS":
			pn.name="读取已安装应用";
			pn.sort=10;
			break;
			case "android.permission-group.CAMERA":
			pn.name="相机";
			pn.sort=2;
			break;
			case "android.permission-group.LOCATION":
			pn.name="位置";
			pn.sort=4;
			break;
			case "android.permission-group.SMS":
			pn.name="短信";
			pn.sort=8;
			break;
			case "android.permission-group.STORAGE":
			pn.name="存储";
			pn.sort=1;
			break;
			case "android.permission-group.SENSORS":
			pn.name="传感器";
			pn.sort=9;
			break;
			case "android.permission-group.MICROPHONE":
			pn.name="麦克风";
			pn.sort=6;
			break;
			default:
			String name=AppManager.getPermissionSummaryName(p);
			if(name!=null){
				pn.name=name;
				pn.sort=1000;
				break;
			}
			// Reached only when no summary name was found; the break above skips it.
			return null;
		}
		return pn;
	}
}

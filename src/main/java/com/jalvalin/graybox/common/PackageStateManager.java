/*
 * Watches package add, remove and replace broadcasts through a runtime-registered receiver and
 * reports each event that passes its filters to one listener, as an action and a package name.
 * setAllowPackageChanged must be called before start, because start builds the filter once from
 * that flag, and the receiver also reads the flag to decide whether single-user removals are
 * reported. start and stop do nothing when repeated, because they share an enabled flag.
 */
package com.jalvalin.graybox.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvalin.graybox.application.Dbg;

/**
 * 软件包状态管理器
 */

public class PackageStateManager {
	//上下文
	private Context mContext;
	//是否开启接收
	private boolean isReceiveEnabled;
	//是否接收包改变状态
	private boolean isAllowPackageChanged;
	//软件包更改监听接口
	private OnPackageChangedListener onPackageChangedListener;
	//广播接收器
	private BroadcastReceiver mReceiver=new BroadcastReceiver(){
		@Override 
		public void onReceive(Context context, Intent intent) {
			Dbg.print("package state onReceive:"+intent.getAction());
			if(intent==null||intent.getAction()==null) return;
			if(intent.getData()==null) return;
			String packageName=intent.getData().getSchemeSpecificPart();
			if(packageName==null) return;
			Dbg.print("action="+intent.getAction(),"packageName="+packageName);
			// During an update the system also sends removed and added broadcasts flagged as
			// replacing; dropping those leaves one REPLACED event per update.
			if(intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)&&!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) return;
			//仅对当前用户卸载时，按包改变事件处理
			boolean isRemovedForAllUsers=intent.getBooleanExtra("android.intent.extra.REMOVED_FOR_ALL_USERS",false);
			// A removal for the current user only is reported as CHANGED by rewriting the intent's
			// action, so the listener sees CHANGED together with the same intent object; when
			// changes are disallowed, the removal is dropped.
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)&&!isRemovedForAllUsers){
				if(!isAllowPackageChanged) return;
				intent.setAction(Intent.ACTION_PACKAGE_CHANGED);
			}
			if(onPackageChangedListener!=null) {
				onPackageChangedListener.onPackageChanged(intent.getAction(),packageName,intent);
			}
		}
	}; 
	
	/**
	 * 包改变监听接口
	 */
	public interface OnPackageChangedListener{
		/**
		 * 包改变事件
		 * @param action 改变动作
		 * @param packageName 包名
		 * @param intent 原始Intent
		 */
		void onPackageChanged(String action, String packageName, Intent intent);
	}
	
	/**
	 * 构造函数
	 * @param c 上下文
	 */
	public PackageStateManager(Context c){
		this.mContext=c;
	}
	
	/**
	 * 开始接收包事件
	 */
	public void start(){
		if(!isReceiveEnabled){
			IntentFilter filter=new IntentFilter();
			filter.addDataScheme("package");
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// CHANGED is subscribed only if allowed at this moment; toggling the flag later does
			// not alter the filter until stop and start run again.
			if(isAllowPackageChanged) {filter.addAction(Intent.ACTION_PACKAGE_CHANGED);}
			filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
			mContext.registerReceiver(mReceiver,filter);
			isReceiveEnabled=true;
		}
	}
	
	/**
	 * 停止接受包事件
	 */
	public void stop(){
		if(isReceiveEnabled){
			mContext.unregisterReceiver(mReceiver);
			isReceiveEnabled=false;
		}
	}
	
	/**
	 * 设置是否接受包改变事件
	 * @param b 是否接收
	 */
	public void setAllowPackageChanged(boolean b){this.isAllowPackageChanged=b;}
	
	/**
	 * 设置包改变监听
	 * @param listener 监听器
	 */
	public void setOnPackageChangedListener(OnPackageChangedListener listener){
		this.onPackageChangedListener=listener;
	}
}

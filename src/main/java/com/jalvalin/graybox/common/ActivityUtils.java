/*
 * Finds, finishes, restarts and brings forward activities, and looks up services, by scanning the
 * live instances GlobalHelper reports. A match needs the exact runtime class, compared with ==, so
 * a subclass never counts as the class asked for. The static set mActivityList is read only by
 * restartActivity, to skip a restart, and nothing in this class adds to it.
 */
package com.jalvalin.graybox.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import com.jalvalin.graybox.ui.activity.BaseActivity;

import java.util.HashSet;
import java.util.Set;

public class ActivityUtils {
	public static Set<Class<? extends Activity>> mActivityList = new HashSet<>();

	public static boolean isCreated(Class<? extends Activity> clsName){
		for(Activity activity : GlobalHelper.getActivities()){
			if(activity.getClass() == clsName)
				return true;
		}
		return false;
	}

	public static Activity getActivity(Class<? extends Activity> clsName){
		for(Activity activity : GlobalHelper.getActivities()){
			if(activity.getClass() == clsName)
				return activity;
		}
		return null;
	}

	public static boolean isActivated(Class<? extends Activity> clsName) {
		return mActivityList.contains(clsName);
	}

	/**
	 * Does nothing when the class is in mActivityList; otherwise it finishes every live instance
	 * of the class and then starts it again in a new task.
	 */
	public static void restartActivity(Context context, Class<? extends Activity> clsName) {
		if (isActivated(clsName)) {
			return;
		}
		killActivityGlobal(clsName);
		BaseActivity.startNewTask(context, clsName);
	}

	public static void restartActivityGlobal(Context context, Class<? extends Activity> clsName) {
		killActivityGlobal(clsName);
		BaseActivity.startNewTask(context, clsName);
	}

	public static void moveToFront(Context context, Activity activity) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			try {
				// Any exception here is printed and swallowed, so the call can leave the task
				// where it was without telling the caller.
				activityManager.moveTaskToFront(activity.getTaskId(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void killActivityGlobal(Class clsName){
		for(Activity activity : GlobalHelper.getActivities()){
			if(activity.getClass() == clsName)
				activity.finish();
		}
	}

	public static boolean isServiceCreated(Class<? extends Service> clsName){
		if(clsName == null) {
			return false;
		}

		for(Service service : GlobalHelper.getServices()){
			if(service.getClass() == clsName)
				return true;
		}
		return false;
	}

	public static Service getService(Class<? extends Service> clsName){
		if(clsName == null) {
			return null;
		}

		for(Service service : GlobalHelper.getServices()){
			if(service.getClass() == clsName)
				return service;
		}
		return null;
	}

	public static void killAll(){
		for(Activity activity : GlobalHelper.getActivities())
			activity.finish();
	}
	
	/**
	 * Keeps every live instance of the given class, not just one of them.
	 */
	public static void killAllExclude(Class<? extends Activity> clsName){
		for(Activity activity : GlobalHelper.getActivities()){
			if(activity.getClass() == clsName)
				continue;
			activity.finish();
		}
	}
	
	/**
	 * Compares by identity, so other instances of the kept activity's own class are finished too.
	 */
	public static void killAllExclude(Activity activity){
		for(Activity activityB : GlobalHelper.getActivities()){
			if(activityB != activity)
				activityB.finish();
		}
	}


}

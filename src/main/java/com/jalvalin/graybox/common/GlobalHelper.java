/*
 * Reaches process-wide framework objects through reflection on the hidden ActivityThread and
 * ServiceManager classes, so code without a Context can still get one. The objects are the current
 * Application, a system Context, the main-thread Handler, package manager interfaces, and the live
 * activities and services of this process. getActivityThread is the shared entry point for
 * getSystemContext, getActivities and getServices. getContext prefers the Application and falls
 * back to the system context, and getPackageManager builds on getContext. Each method catches
 * Throwable and returns null or an empty list, so callers must handle both.
 */
package com.jalvalin.graybox.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 全局帮助类
 */
@SuppressWarnings("WeakerAccess")
public class GlobalHelper {


    /**
     * Calls the static ActivityThread.currentApplication. It returns null when reflection fails.
     */
    public static Application getApplication() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = at.getMethod("currentApplication");
            currentApplicationMethod.setAccessible(true);
            return (Application) currentApplicationMethod.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls the static currentActivityThread. It returns null on any reflection failure, which the
     * methods built on it must allow for.
     */
    public static Object getActivityThread() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the private static main-thread handler field, hence getDeclaredField together with
     * setAccessible.
     */
    public static Handler getMainHandler() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> at = Class.forName("android.app.ActivityThread");
            Field field = at.getDeclaredField("sMainThreadHandler");
            field.setAccessible(true);
            return (Handler) field.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从 ActivityThread 对象中获取 system context
     */
    public static Context getSystemContext() {
        // getDeclaredMethod searches only the runtime class of the thread object itself, not its
        // superclasses.
        Object at = getActivityThread();
        if (at != null) {
            try {
                Method method = at.getClass().getDeclaredMethod("getSystemContext");
                method.setAccessible(true);
                return (Context) method.invoke(at);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to the system context only when no Application can be obtained, so the result can
     * still be null.
     */
    public static Context getContext() {
        Application app = getApplication();
        return app != null ? app : getSystemContext();
    }

    public static PackageManager getPackageManager() {
        Context context = getContext();
        return context != null ? context.getPackageManager() : null;
    }

    /**
     * Invokes the static package manager getter on ActivityThread and returns its result as an
     * untyped Object.
     */
    public static Object getIPackageManager() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method method = at.getMethod("getPackageManager");
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the binder registered as "package" and wraps it with
     * IPackageManager.Stub.asInterface. Both steps run on each call. getService is static, so the
     * receiver passed to invoke is ignored.
     */
    public static IInterface newIPackageManager() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Method method_getService = sm.getMethod("getService", String.class);
            method_getService.setAccessible(true);
            IBinder b = (IBinder) method_getService.invoke(sm, "package");
            Class<?> stub = Class.forName("android.content.pm.IPackageManager$Stub");
            Method asInterface = stub.getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);
            return (IInterface) asInterface.invoke(null, b);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取正在运行的activity列表
     */
    public static List<Activity> getActivities() {
        List<Activity> activities = new ArrayList<>();
        // If the thread lookup returned null, the field access below throws, and the catch returns
        // the empty list.
        Object activityThread = getActivityThread();
        try {
            // 反射到的是一个Map，value代表ActivityClientRecord对象
            Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object activities_obj = activitiesField.get(activityThread);
            if (!(activities_obj instanceof Map))
                return activities;
            Map clientRecords = (Map) activities_obj;
            // 遍历所有实例
            for (Object entry : clientRecords.entrySet()) {
                Object record = ((Map.Entry) entry).getValue();
                if (record == null)
                    continue;
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                // An exception partway through the loop keeps the activities already added, so the
                // list can be partial.
                Activity activity = (Activity) activityField.get(record);
                if (activity != null) {
                    activities.add(activity);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return activities;
    }

    /**
     * 获取所有服务
     */
    public static List<Service> getServices() {
        List<Service> services = new ArrayList<>();
        Object activityThread = getActivityThread();
        try {
            // Unlike mActivities, the values in this map are Service objects themselves, so no
            // per-record field read is needed.
            Field mServices = activityThread.getClass().getDeclaredField("mServices");
            mServices.setAccessible(true);
            Object mServicesObj = mServices.get(activityThread);
            if (!(mServicesObj instanceof Map))
                return services;
            //noinspection unchecked
            Map<IBinder, Service> clientRecords = (Map<IBinder, Service>) mServicesObj;
            for (Map.Entry<IBinder, Service> entry : clientRecords.entrySet()) {
                Service service = entry.getValue();
                if (service != null) {
                    services.add(service);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return services;
    }

}

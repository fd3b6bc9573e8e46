/*
 * Reads and writes system properties through reflection on the hidden android.os.SystemProperties
 * class, looking the method up again on every call.
 */
package com.jalvalin.graybox.common;

import java.lang.reflect.Method;

public class SystemProps {
    public static String get(String name) {
        try{
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            method.setAccessible(true);
            return (String) method.invoke(null, name);
        }catch (Throwable e){
            e.printStackTrace();
        }
        // Any failure in the lookup or the call is printed, and this fallback return is used.
        return "";
    }
    public static void set(String name, String value) {
        try{
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("set", String.class, String.class);
            method.setAccessible(true);
            // Failures, including a write the system refuses, are printed and swallowed; the
            // caller gets no signal.
            method.invoke(null, name, value);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}

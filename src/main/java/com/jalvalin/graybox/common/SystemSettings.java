/*
 * Static helpers that read and write Android's Global, Secure and System settings tables through
 * the application's ContentResolver. Each writer takes a boxed value and picks the typed Settings
 * put call by its runtime class. If the context is null or the call throws, a writer returns false
 * instead of throwing. Each reader returns null for strings or 0 for numbers in the same cases, so
 * a caller cannot tell a stored zero from a missing or unreadable key. No state is kept between
 * calls.
 */
package com.jalvalin.graybox.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;

public final class SystemSettings {
	private static final String TAG="SystemSettings";
	/**
	 * A setting name made available to callers; no method in this class reads or writes it on its
	 * own.
	 */
	public static final String MAGIC_WINDOW_SWITCH="magic_window_switch";

	/**
	 * String, Integer, Long and Float values go to the matching typed putter, and any other value,
	 * including null or a Boolean, is stored as an empty string. Any Throwable from the provider,
	 * such as a SecurityException when the app may not write global settings, is logged and
	 * becomes false.
	 */
	public static boolean putGlobal(Context context,String name,Object obj){
		Dbg.print(TAG,"putGlobal",name,obj);
		if(context == null)
			return false;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			if(obj instanceof String){
				return Settings.Global.putString(cr,name,(String)obj);
			}else if(obj instanceof Integer){
				return Settings.Global.putInt(cr,name,(int)obj);
			}else if(obj instanceof Long){
				return Settings.Global.putLong(cr,name,(long)obj);
			}else if(obj instanceof Float){
				return Settings.Global.putFloat(cr,name,(float)obj);
			}
			return Settings.Global.putString(cr,name,"");
		}catch(Throwable e){
			LogMgr.e("SystemSettings>putGlobal",e.toString());
			return false;
		}
	}

	/**
	 * Clears a key by writing an empty string instead of deleting it. A later getGlobalString then
	 * returns "" rather than null, and getGlobalInt fails to parse the value and yields 0.
	 */
	public static boolean removeGlobal(Context context,String name){
		if(context == null)
			return false;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.Global.putString(cr,name,"");
		}catch(Throwable e){
			LogMgr.e("removeGlobal",e.toString());
		}
		return false;
	}

	/**
	 * Uses the same type dispatch as putGlobal, against the Secure table, and stores an empty
	 * string for any other type.
	 */
	public static boolean putSecure(Context context,String name,Object obj){
		Dbg.print(TAG,"putSecure",name,obj);
		if(context == null)
			return false;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			if(obj instanceof String){
				return Settings.Secure.putString(cr,name,(String)obj);
			}else if(obj instanceof Integer){
				return Settings.Secure.putInt(cr,name,(int)obj);
			}else if(obj instanceof Long){
				return Settings.Secure.putLong(cr,name,(long)obj);
			}else if(obj instanceof Float){
				return Settings.Secure.putFloat(cr,name,(float)obj);
			}
			return Settings.Secure.putString(cr,name,"");
		}catch(Throwable e){
			LogMgr.e("SystemSettings>putSecure",e.toString());
			return false;
		}
	}

	/**
	 * Uses the same dispatch against the System table; unlike the other writers, it does not trace
	 * its arguments through Dbg.
	 */
	public static boolean putSystem(Context context,String name,Object obj){
		if(context == null)
			return false;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			if(obj instanceof String){
				return Settings.System.putString(cr,name,(String)obj);
			}else if(obj instanceof Integer){
				return Settings.System.putInt(cr,name,(int)obj);
			}else if(obj instanceof Long){
				return Settings.System.putLong(cr,name,(long)obj);
			}else if(obj instanceof Float){
				return Settings.System.putFloat(cr,name,(float)obj);
			}
			return Settings.System.putString(cr,name,"");
		}catch(Throwable e){
			LogMgr.e("putSystem",e.toString());
			return false;
		}
	}

	/**
	 * Takes the resolver straight from the given context rather than from its application context,
	 * then hands off to the resolver overload.
	 */
	public static String getGlobalString(Context context,String name){
		if(context == null)
			return null;
		return getGlobalString(context.getContentResolver(),name);
	}
	/**
	 * Returns null both when the key is absent and when the read throws.
	 */
	public static String getGlobalString(ContentResolver cr,String name){
		if(cr == null)
			return null;
		try{
			return Settings.Global.getString(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The getLong variant without a default throws when the key is missing or not a number; that
	 * case is printed and mapped to 0.
	 */
	public static long getGlobalLong(Context context,String name){
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.Global.getLong(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A key holding "" or "abc" makes getInt throw, so this returns 0, the same as a stored 0.
	 */
	public static int getGlobalInt(Context context,String name){
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.Global.getInt(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}

	public static String getSecureString(Context context,String name){
		if(context == null)
			return null;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.Secure.getString(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On failure this traces through Dbg instead of printing a stack trace; the result is still 0.
	 */
	public static int getSecureInt(Context context,String name){
		Dbg.print("getSecureInt",name);
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.Secure.getInt(cr,name);
		}catch(Throwable e){
			Dbg.print("getSecureInt",e.toString());
		}
		return 0;
	}

	public static String getSystemString(Context context,String name){
		if(context == null)
			return null;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.System.getString(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	public static int getSystemInt(Context context,String name){
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.System.getInt(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Works like the other System readers: a missing or unparsable value gives 0.0f.
	 */
	public static float getSystemFloat(Context context,String name){
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.System.getFloat(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}
	public static long getSystemLong(Context context,String name){
		if(context == null)
			return 0;
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		try{
			return Settings.System.getLong(cr,name);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}
}

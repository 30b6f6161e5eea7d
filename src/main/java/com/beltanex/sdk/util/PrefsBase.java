/*
 * Wraps the single SharedPreferences file "feiyu_sdk_config" with typed get and put helpers for
 * subclasses such as PrefsStore. Each put gets a new editor and commits synchronously. Each get
 * returns the caller's default, or 0 for longs, when the key is absent. Every helper catches and
 * logs exceptions: reads then fall back to the default, and a failed write leaves only the log
 * entry.
 */
package com.beltanex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltanex.sdk.FyLog;

abstract class PrefsBase {
	private static String prefsName = "feiyu_sdk_config";
	
	/**
	 * Created lazily from the application context on first use and kept for the life of the
	 * process, so later Context arguments are not used to open it.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences getPrefs(Context ctx) {
		if ( prefs == null ) {
			prefs = ctx.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	private static SharedPreferences.Editor getEditor(Context ctx) {
		return getPrefs(ctx).edit();
	}
	
	
	protected static void putString(Context ctx, String key,
			String value) {
		try {
			SharedPreferences.Editor editor = getEditor(ctx);
			// commit writes to storage before returning, so calling it on the main thread blocks
			// that thread for the disk write.
			editor.putString(key, value).commit();
		} catch (Exception e) {
			FyLog.logException("setString error", e);
		}
	}
	
	protected static String getString(Context ctx, String key,
			String defValue) {
		try {
			return getPrefs(ctx).getString(key, defValue);
		} catch (Exception e) {
			FyLog.logException("getString error", e);
			return defValue;
		}
	}
	
	protected static void putInt(Context ctx, String key,
			int value) {
		try {
			getEditor(ctx).putInt(key, value).commit();
		} catch (Exception e) {
			FyLog.logException("setInt error", e);
		}
	}
	
	protected static int getInt(Context ctx, String key,
			int defValue) {
		try {
			return getPrefs(ctx).getInt(key, defValue);
		} catch (Exception e) {
			FyLog.logException("getInt error", e);
			return defValue;
		}
	}
	
	protected static void putLong(Context ctx, String key, long value) {
		try {
			getEditor(ctx).putLong(key, value).commit();
		} catch (Exception e) {
			FyLog.logException("setLong error", e);
		}
	}
	
	protected static long getLong(Context ctx, String key) {
		try {
			// Takes no default parameter, so an absent key reads as 0.
			return getPrefs(ctx).getLong(key, 0);
		} catch (Exception e) {
			FyLog.logException("getLong error", e);
			return 0;
		}
	}
	
	protected static void putBoolean(Context ctx, String key, boolean value) {
		try {
			getEditor(ctx).putBoolean(key, value).commit();
		} catch (Exception e) {
			FyLog.logException("setLong error", e);
		}
	}
	
	protected static boolean getBoolean(Context ctx, String key, boolean defValue) {
		try {
			return getPrefs(ctx).getBoolean(key, defValue);
		} catch (Exception e) {
			FyLog.logException("getLong error", e);
			return defValue;
		}
	}
}

/*
 * Caches per-network lookup results in their own SharedPreferences file. An IP and an IP/ISP
 * string are each stored under a key built from the SSID, and an expiry time is stored under a key
 * built from the IP. setCacheTime records the expiry and isOverCacheTime compares it with the
 * clock, so callers can tell when entries are stale. Every method catches and logs its exceptions:
 * the getters then return null, and the expiry check returns true.
 */
package com.beltanex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltanex.sdk.FyLog;

public final class IpIspCache
{
	/**
	 * Opened once from the application context and reused by all methods, so only the Context
	 * passed on the first call matters.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences getPrefs(Context ctx)
	{
	  if(prefs == null)
	   prefs = ctx.getApplicationContext().getSharedPreferences("feiyu_sdk_ip_isp", Context.MODE_PRIVATE);
	  return prefs;
	}
	
	private static android.content.SharedPreferences.Editor getEditor(Context ctx)
	{
	  return getPrefs(ctx).edit();
	}
	
	public static void clearAll(Context ctx)
	{
	  try
	  {
	   FyLog.logDebug();
	   // Removes every key in this file only, leaving the SDK config file untouched.
	   getEditor(ctx).clear().commit();
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("IpIsp clear error", e);
	  }
	}
	
	public static void setCacheTime(Context ctx, long ti, String ip)
	{
	  try
	  {
	   // Stores an absolute deadline: ti is a duration in milliseconds added to the current time.
	   // For example, ti 60000 with the clock at 1,000,000 stores 1,060,000.
	   long realti = System.currentTimeMillis() + ti;
	   getEditor(ctx).putLong("cache_ti_" + ip, realti).commit();
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("setCacheTime error", e);
	  }
	}
	
	public static boolean isOverCacheTime(Context ctx, String ip)
	{
	  try
	  {
	   // A missing key reads as 0, so an IP that never had a cache time set is always reported as
	   // expired.
	   long ti = getPrefs(ctx).getLong("cache_ti_" + ip, 0L);
	   long sti = System.currentTimeMillis();
	   FyLog.logDebug();
	   if(sti > ti)
	    return true;
	   else
	    return false;
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("isOverCacheTime error", e);
	  }
	  // Reached only after an exception, so a failed read counts as expired.
	  return true;
	}
	
	public static void setIp(Context ctx, String ip, String ssid)
	{
	  try
	  {
	   // The key is "ip_" followed by the SSID, so a null SSID gives the key "ip_null".
	   getEditor(ctx).putString("ip_" + ssid, ip).commit();
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("setIp error", e);
	  }
	}
	
	public static String getIp(Context ctx, String ssid)
	{
	  try
	  {
	   return getPrefs(ctx).getString("ip_" + ssid, null);
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("getIp error", e);
	  }
	  return null;
	}
	
	public static void setIpIsp(Context ctx, String ipIsp, String ssid)
	{
	  try
	  {
	   getEditor(ctx).putString("ipsip_" + ssid, ipIsp).commit();
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("setIpIsp error", e);
	  }
	}
	
	public static String getIpIsp(Context ctx, String ssid)
	{
	  try
	  {
	   return getPrefs(ctx).getString("ipsip_" + ssid, null);
	  }
	  catch(Exception e)
	  {
	   FyLog.logException("getIpIsp error", e);
	  }
	  return null;
	}
	
}

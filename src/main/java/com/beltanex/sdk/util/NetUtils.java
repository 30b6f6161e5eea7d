/*
 * Gathers device and network facts for the SDK: storage state, a semicolon-joined device
 * description, the hardware serial, an uppercase MD5 hex digest, the formatted current time,
 * whether and how the device is connected, the Wi-Fi SSID, and whether the caller is on the main
 * thread. Each static method stands alone with no shared state. The connectivity and Wi-Fi queries
 * catch exceptions and return a fallback value instead of throwing.
 */
package com.beltanex.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.beltanex.sdk.FyLog;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public final class NetUtils
{

    public NetUtils()
    {
    }

    public static boolean isSdCardMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "release;brand;model;deviceId;subscriberId". An id that is empty, null or the text
     * "null" becomes an empty field, so the result always has five fields separated by four
     * semicolons, for example "4.4;brand;model;;" when neither id is available.
     */
    public static String getDeviceInfo(Context context)
    {
        StringBuilder deviceInfoBuf = new StringBuilder();
        deviceInfoBuf.append(Build.VERSION.RELEASE).append(";").append(Build.BRAND).append(";").append(Build.MODEL).append(";");
        String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if(TextUtils.isEmpty(deviceId) || "null".equals(deviceId))
            deviceId = "";
        deviceInfoBuf.append(deviceId).append(";");
        String imsi = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if(TextUtils.isEmpty(imsi) || "null".equals(imsi))
            imsi = "";
        deviceInfoBuf.append(imsi);
        return deviceInfoBuf.toString();
    }

    @SuppressLint("NewApi")
	public static String getSerial()
    {
        String serial = "unknow";
        // On versions after FROYO, Build.SERIAL is read directly. Older versions fall back to the
        // ro.serialno system property, which gives "unknow" if the reflective call fails.
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            serial = android.os.Build.SERIAL;
        else
            serial = getSystemProperty("ro.serialno");
        return serial;
    }

    // Reads a system property through the hidden android.os.SystemProperties class
    private static String getSystemProperty(String key)
    {
        String ret = "unknow";
        try
        {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", new Class[] {java.lang.String.class });
            // get is static, so the receiver passed to invoke is ignored. Any failure, such as a
            // missing class or method or denied access, leaves ret as "unknow".
            ret = (String)method.invoke(cl, new Object[] {key });
        }
        catch(Exception ee)
        {
            FyLog.logError("getSystemProperties error:" + ee.getMessage());
        }
        return ret;
    }

	/**
	 * Returns the 32-character uppercase hex MD5 of s's bytes in the platform default charset. Any
	 * exception, including the one a null s causes, gives null.
	 */
	public static final String md5(String s) {
		char hexDigits[] = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
		};

		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(s.getBytes());
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				// b is sign-extended to an int before the shift, and masking with 0xf discards the
				// extension, so the byte 0xAB (-85) yields 'A' and then 'B'.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * The pattern follows android.text.format.DateFormat syntax and is applied to the current
	 * clock time.
	 */
	public static String formatDate(String format) {
	    CharSequence s = DateFormat.format(format, System.currentTimeMillis());
	    return s.toString();
	}
	
	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// True only when there is an active network that is of the Wi-Fi type and available.
			// Any exception counts as not connected.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isAvailable()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Return codes: -1 means no available active network; 0 means unknown, a type other than Wi-Fi
	 * or mobile, or an exception; 1 means Wi-Fi; and 2, 3 and 4 group mobile subtypes as 2G, 3G
	 * and LTE.
	 */
	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				int netType = 0;
				int typeId = activeNetInfo.getType();
				if (typeId == ConnectivityManager.TYPE_WIFI) {
					netType = 1; //WIFI
				} else if (typeId == ConnectivityManager.TYPE_MOBILE) {
					// typeId is reused to hold the mobile subtype, so for example
					// NETWORK_TYPE_HSPA maps to 3.
					typeId = activeNetInfo.getSubtype();
					switch(typeId) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
	                case TelephonyManager.NETWORK_TYPE_EDGE:
	            	case TelephonyManager.NETWORK_TYPE_1xRTT:
	            	case TelephonyManager.NETWORK_TYPE_CDMA:
	            	case TelephonyManager.NETWORK_TYPE_IDEN:
	            		netType = 2; //2G
	            		break;
	            	case TelephonyManager.NETWORK_TYPE_UMTS:
	            	case TelephonyManager.NETWORK_TYPE_HSUPA:
	            	case TelephonyManager.NETWORK_TYPE_HSDPA:
                	case TelephonyManager.NETWORK_TYPE_HSPA:
                	case TelephonyManager.NETWORK_TYPE_EVDO_0:
                	case TelephonyManager.NETWORK_TYPE_EVDO_A:
                	case TelephonyManager.NETWORK_TYPE_EVDO_B:
                	case TelephonyManager.NETWORK_TYPE_HSPAP:
                	case TelephonyManager.NETWORK_TYPE_EHRPD:
                		netType = 3; //3G
                		break;
                	case TelephonyManager.NETWORK_TYPE_LTE:
                		netType = 4; //4G
                		break;
                	default:
                		netType = 0;  // Unknown
					}
				} else {
					netType = 0;
				}
				return netType;
				
			} else {
				return -1; // No internet connect
			}
		} catch (Exception e) {
			FyLog.logBegin();
			return 0; //Unknown
		}
	}
	

	
	public static String getWifiSsid(Context ctx) {
		try {
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        // Returned as WifiInfo reports it. If the service or the connection info is null, the
	        // resulting exception is caught and null is returned.
	        String ssid = wifiInfo.getSSID();
	        return ssid;
		} catch (Exception e) {
			FyLog.logException("getSSID error", e);
			return null;
		}
	}
	
	public static boolean isMainThread() {
		Thread currentThread = Thread.currentThread();
		Thread mainThread = Looper.getMainLooper().getThread();
		// Compares thread identity with the main Looper's thread, so it works from any thread,
		// even one with no Looper of its own.
		if(currentThread == mainThread) {
			return true;
		} else {
			return false;
		}
	}
}

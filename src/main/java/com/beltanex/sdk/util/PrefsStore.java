/*
 * Adds named user and session settings on top of PrefsBase's shared file. These cover the ring and
 * ringback choices, vibration, the echo-cancellation delay and its first-run flag, a forced cache
 * expiry time, TCP credentials, and a clock offset. Each pair of methods writes and reads one
 * fixed key, and ConfigUtils reaches the inherited typed helpers through this class.
 */
package com.beltanex.sdk.util;

import android.content.Context;
import android.provider.Settings;

import com.beltanex.sdk.FyLog;

import java.io.File;

public final class PrefsStore extends PrefsBase
{

    // Stores the difference between the given time and the local clock
    public static void setGapNumber(Context context, long gapNumber)
    {
        // For example, given 1,000,500 while the local clock reads 1,000,000, this stores 500.
        putLong(context, "feiyu_gap_number", gapNumber - System.currentTimeMillis());
    }

    public static long getGapNumber(Context context)
    {
        // Returns the stored offset, or 0 if it was never set.
        return getLong(context, "feiyu_gap_number");
    }

    public static void setRing(Context context, String ring)
    {
        putString(context, "feiyu_ring", ring);
    }

    public static String getRing(Context context)
    {
        // Defaults to the system default ringtone URI. The value "no_ring", in any letter case, is
        // returned as null.
        String ring = getString(context, "feiyu_ring", Settings.System.DEFAULT_RINGTONE_URI.toString());
        FyLog.logDebug();
        
        if("no_ring".equalsIgnoreCase(ring))  {
        	return null;
        } else {
        	return ring;
        }
    }

    public static boolean setRingback(Context context, String ringback)
    {
        boolean setSucc = false;
        try
        {
            // null and "DEFAULT" are accepted without a check. Any other value must be the path of
            // an existing file. Only accepted values are stored, and the return value tells the
            // caller whether it was accepted.
            if(ringback != null && !("DEFAULT".equals(ringback)))
            {
                setSucc = (new File(ringback)).exists();
            } else
            {
                setSucc = true;
            }
            if(setSucc)
                putString(context, "feiyu_ringback", ringback);
        }
        catch(Exception e)
        {
            FyLog.logException("setRingback error", e);
        }
        return setSucc;
    }

    public static String getRingback(Context context)
    {
        return getString(context, "feiyu_ringback", null);
    }

    public static void setVibratorEnabled(Context context, boolean vibratorEnabled)
    {
        putBoolean(context, "feiyu_vibrator_enabled", vibratorEnabled);
    }

    public static boolean isVibratorEnabled(Context context)
    {
        return getBoolean(context, "feiyu_vibrator_enabled", true);
    }

    public static void setEcDelayValue(Context context, int ms)
    {
        putInt(context, "feiyu_ec_delay_value", ms);
    }

    public static int getEcDelayValue(Context context)
    {
        // -1 when no delay has been saved.
        return getInt(context, "feiyu_ec_delay_value", -1);
    }

    public static boolean isFirstAutoEc(Context context)
    {
        // True until clearFirstAutoEc has run once.
        return getBoolean(context, "feiyu_first_auto_ec", true);
    }

    public static void clearFirstAutoEc(Context context)
    {
        putBoolean(context, "feiyu_first_auto_ec", false);
    }

    public static void setForceCacheExpireTime(Context context, long ti)
    {
        putLong(context, "feiyu_force_cache_expire_time", ti);
    }

    public static long getForceCacheExpireTime(Context ctx)
    {
        // 0 when no expiry time has been saved.
        return getLong(ctx, "feiyu_force_cache_expire_time");
    }

    public static void setTcpId(Context context, String tcpId)
    {
        putString(context, "feiyu_tcp_id", tcpId);
    }

    public static String getTcpId(Context context)
    {
        return getString(context, "feiyu_tcp_id", null);
    }

    public static void setTcpPwd(Context context, String tcpPwd)
    {
        putString(context, "feiyu_tcp_pwd", tcpPwd);
    }

    public static String getTcpPwd(Context context)
    {
        // Returns an empty string, not null, when no password is stored.
        return getString(context, "feiyu_tcp_pwd", "");
    }
    
    
    
}

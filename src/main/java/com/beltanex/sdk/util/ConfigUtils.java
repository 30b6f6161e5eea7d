/*
 * Exposes the SDK's server-supplied settings, reading each back from PrefsStore with a built-in
 * default, and builds service URLs from the stored server base URL. saveConfig copies every field
 * of a ServerConfig into PrefsStore and then sets the cached flag, and after that the getters
 * return the saved values instead of the defaults. clearConfigCached resets only that flag, so the
 * saved values can still be read. Durations saved in seconds are converted to milliseconds when
 * read. The codec lists, saved as JSON text, are parsed into fresh CodecVO lists on every call.
 */
package com.beltanex.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.vo.CodecVO;
import com.beltanex.sdk.vo.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigUtils
{

    /**
     * In this class the flag is set true by saveConfig and false by clearConfigCached; it reads
     * false if it was never written.
     */
    public static boolean isConfigCached(Context context)
    {
        return PrefsStore.getBoolean(context, "feiyu_is_config_cached", false);
    }

    /**
     * Base for every URL builder below. saveConfig strips one trailing slash before storing it, so
     * the appended paths, which all start with "/", do not produce a double slash.
     */
    private static String getServerUrl(Context context)
    {
        return PrefsStore.getString(context, "feiyu_url_server_sdk", "http://sdk.service.example");
    }

    public static String getServerHost(Context context)
    {
        return PrefsStore.getString(context, "feiyu_url_server_sdk_host", "sdk.service.example");
    }

    /**
     * Stored in seconds and returned in milliseconds, so the default of 10 gives 10000.
     */
    public static int getNetworkCallTimeoutMs(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_network_call_timeout_second", 10) * 1000;
    }

    public static int getDefaultHttpTimeoutMs(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_default_http_timeout_second", 10) * 1000;
    }

    /**
     * The default of 3 seconds gives 3000 ms.
     */
    public static int getTcpKeepaliveMs(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_tcp_keepalive_second", 3) * 1000;
    }

    /**
     * The default of 120 seconds gives 120000 ms.
     */
    public static int getTcpMsgExpireMs(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_tcp_msg_exprre_second", 120) * 1000;
    }

    /**
     * Null until a saved config has supplied a TCP address.
     */
    public static String getTcpIp(Context context)
    {
        return PrefsStore.getString(context, "feiyu_tcp_ip", null);
    }

    public static String getTcpServiceName(Context context)
    {
        return PrefsStore.getString(context, "feiyu_tcp_service_name", "tcp.service.example");
    }

    public static int getTcpPort(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_tcp_port", 80);
    }

    /**
     * Maps the stored integer to a sound card name. 1 and 2 give fixed strings, while the default
     * 3 and any other value give null.
     */
    public static String getSoundCardType(Context context)
    {
        int type = PrefsStore.getInt(context, "feiyu_sound_card_type", 3);
        switch(type)
        {
        default:
            return null;

        case 2:
            return "ANDROID SND (deprecated): Android Sound card";

        case 1:
            return "openSLES: android sound card";
        }
    }

    /**
     * The default of 2 seconds gives 2000 ms.
     */
    public static int getProberTimeoutMs(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_prober_timeout_second", 2) * 1000;
    }

    /**
     * Only the exact string "Y" counts as enabled, and because the default is "Y", this is true
     * when nothing has been saved.
     */
    public static boolean isSinglePortEnabled(Context context)
    {
        return "Y".equals(PrefsStore.getString(context, "feiyu_enable_single_port", "Y"));
    }

    public static int getDtmfType(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_dtmf_type", 2);
    }

    /**
     * Returned as stored, with no seconds-to-milliseconds scaling, unlike the keys ending in
     * _second.
     */
    public static int getPublishTimeout(Context context)
    {
        return PrefsStore.getInt(context, "feiyu_publish_timeout", 1000);
    }

    /**
     * Same "Y" test as isSinglePortEnabled, but the default is "N", so this is false until a
     * config enables it.
     */
    public static boolean isDrPengEnabled(Context context)
    {
        return "Y".equals(PrefsStore.getString(context, "feiyu_enable_dr_peng", "N"));
    }

    /**
     * The fixed path is appended directly to the stored address, with no check for a separating
     * slash.
     */
    public static String getDrPengUrl(Context context)
    {
        return PrefsStore.getString(context, "feiyu_dr_peng_ip", "") + "/info!getIpInfo.action";
    }

    public static String getDrPengHost(Context context)
    {
        return PrefsStore.getString(context, "feiyu_dr_peng_host", "ip.service.example");
    }

    public static int getDrPengTimeout(Context context)
    {
        // Returned as stored, without scaling.
        return PrefsStore.getInt(context, "feiyu_dr_peng_timeout", 1000);
    }

    public static void saveConfig(Context context, ServerConfig serverConfig)
    {
        String url = serverConfig.getSdkUrl();
        if(url != null && url.endsWith("/"))
            url = url.substring(0, -1 + url.length());
        PrefsStore.putString(context, "feiyu_url_server_sdk", url);
        PrefsStore.putString(context, "feiyu_url_server_sdk_host", serverConfig.getSdkHost());
        PrefsStore.putInt(context, "feiyu_network_call_timeout_second", serverConfig.getNetworkCallTimeoutSecond());
        PrefsStore.putInt(context, "feiyu_default_http_timeout_second", serverConfig.getDefaultHttpTimeoutSecond());
        PrefsStore.putInt(context, "feiyu_tcp_keepalive_second", serverConfig.getTcpKeepaliveSecond());
        PrefsStore.putInt(context, "feiyu_tcp_msg_exprre_second", serverConfig.getTcpMsgExpireSecond());
        // Stores the raw integer that getSoundCardType later maps to a name.
        PrefsStore.putInt(context, "feiyu_sound_card_type", serverConfig.getSoundCardType());
        PrefsStore.putInt(context, "feiyu_prober_timeout_second", serverConfig.getProberTimeoutSecond());
        PrefsStore.putString(context, "feiyu_enable_single_port", serverConfig.getEnableSinglePort());
        PrefsStore.putInt(context, "feiyu_dtmf_type", serverConfig.getDtmfType());
        PrefsStore.putString(context, "feiyu_tcp_ip", serverConfig.getTcpIp());
        PrefsStore.putInt(context, "feiyu_tcp_port", serverConfig.getTcpPort());
        PrefsStore.putString(context, "feiyu_tcp_service_name", serverConfig.getTcpServiceName());
        PrefsStore.putInt(context, "feiyu_publish_timeout", serverConfig.getPublishTimeout());
        PrefsStore.putString(context, "feiyu_enable_dr_peng", serverConfig.getEnableDrPeng());
        PrefsStore.putString(context, "feiyu_dr_peng_ip", serverConfig.getDrPengIp());
        PrefsStore.putString(context, "feiyu_dr_peng_host", serverConfig.getDrPengHost());
        PrefsStore.putInt(context, "feiyu_dr_peng_timeout", serverConfig.getDrPengTimeout());
        // Both codec lists are stored as JSON array text, which getGoodCodecList and
        // getBadCodecList parse on each read.
        PrefsStore.putString(context, "feiyu_codec_good_list", serverConfig.getCodecGoodList());
        PrefsStore.putString(context, "feiyu_codec_bad_list", serverConfig.getCodecBadList());
        // The flag is written last, so isConfigCached turns true only after every preceding put
        // has been attempted.
        PrefsStore.putBoolean(context, "feiyu_is_config_cached", true);
    }

    public static String getLogUploadUrl(Context context)
    {
        return getServerUrl(context) + "/log!upload.action";
    }

    public static String getNetworkCallUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/auth!networkcall.action";
    }

    public static String getAuthCbUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/auth!cb.action";
    }

    public static String getVoicemailUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/auth!voicemail.action";
    }

    public static String getConferenceCreateUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/conference!create.action";
    }

    public static String getConferenceJoinUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/conference!join.action";
    }

    public static String getAccountOnlineStatusUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/accountstatus!getAccountOnlineStatusV3.action";
    }

    public static String getEcLogUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/accountstatus!ecLog.action";
    }

    public static String getServerConnectInfoUrl(Context context)
    {
        return getServerUrl(context) + "/accountau/auth!getServerConnectInfo.action";
    }

    public static String getNetworkTypeUrl(Context context)
    {
        return getServerUrl(context) + "/info!getNetworkType.action";
    }

    public static String getTiUrl(Context context)
    {
        return getServerUrl(context) + "/info!getTi.action";
    }

    /**
     * Expects a JSON array of objects. Each element is serialized back to text, passed to
     * CodecVO.fromJson and appended in array order. Malformed text or a non-object element throws
     * JSONException, and any entries already appended stay in the list.
     */
    private static void parseCodecList(List<CodecVO> codecList, String codecListString)
        throws JSONException
    {
        JSONArray ja = new JSONArray(codecListString);
        int len = ja.length();
        for(int i = 0; i < len; i++)
        {
            JSONObject jo = ja.getJSONObject(i);
            CodecVO codecVO = CodecVO.fromJson(jo.toString());
            codecList.add(codecVO);
        }

    }

    /**
     * Never returns null. The list is empty when nothing is saved or the saved text is empty. On a
     * parse error it holds the entries parsed before the failure, and the exception is logged.
     */
    public static List<CodecVO> getGoodCodecList(Context context)
    {
        List<CodecVO> retList;
        retList = new ArrayList<CodecVO>();
        try
        {
            String codecListString = PrefsStore.getString(context, "feiyu_codec_good_list", null);
            FyLog.logFlush();
            if(TextUtils.isEmpty(codecListString))
                return retList;
            parseCodecList(retList, codecListString);
        }
        catch(Exception e)
        {
            FyLog.logException("getGoodCodecList error", e);
        }
        return retList;
    }

    /**
     * Same contract as getGoodCodecList, but reads the bad-codec key.
     */
    public static List<CodecVO> getBadCodecList(Context context)
    {
        List<CodecVO> retList;
        retList = new ArrayList<CodecVO>();
        try
        {
            String codecListString = PrefsStore.getString(context, "feiyu_codec_bad_list", null);
            FyLog.logFlush();
            if(TextUtils.isEmpty(codecListString))
                return retList;
            parseCodecList(retList, codecListString);
        }
        catch(Exception e)
        {
            FyLog.logException("getGoodCodecList error", e);
        }
        return retList;
    }

    /**
     * Only the flag is reset; the saved values stay and the getters keep returning them.
     */
    public static void clearConfigCached(Context context)
    {
        PrefsStore.putBoolean(context, "feiyu_is_config_cached", false);
    }
}

package com.beltanex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipProxyConfig;

/**
 * The SDK's stored SIP account (account 0): username, password and domain, kept in a preferences
 * file of its own. commit() applies it to the core.
 */
public final class SipAccounts {
    private static SipAccounts instance;

    private SharedPreferences prefs;
    private String username;
    private String password;
    private String domain;

    private SipAccounts() {
    }

    public static synchronized SipAccounts getInstance() {
        if (instance == null) {
            instance = new SipAccounts();
            instance.prepare();
            instance.reload();
        }
        return instance;
    }

    /**
     * Opens the store through the context that SdkCore started with.
     */
    public void prepare() {
        prefs = SdkCore.getInstance().context.getSharedPreferences("feiyu_sip_accounts", Context.MODE_PRIVATE);
    }

    public void reload() {
        username = prefs.getString("username", null);
        password = prefs.getString("password", null);
        domain = prefs.getString("domain", null);
    }

    public static int getAccountCount() {
        return TextUtils.isEmpty(getInstance().username) ? 0 : 1;
    }

    public static void setUsername(String username) {
        getInstance().put("username", username);
    }

    public static void setPassword(String password) {
        getInstance().put("password", password);
    }

    public static void setDomain(String domain) {
        getInstance().put("domain", domain);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
        reload();
    }

    /**
     * Adds account 0 to the core, with its auth info, as the default proxy config. The caller
     * clears the old proxy configs first (FYClient.clearProxyConfigs), so it is the only one.
     */
    public static void commit() throws FYSipCoreException {
        SipAccounts account = getInstance();
        FYSipCore core = SdkCore.getCore();
        FYSipProxyConfig proxy = core.createProxyConfig("sip:" + account.username + "@" + account.domain);
        core.clearAuthInfos();
        core.addAuthInfo(account.username, account.password, account.domain);
        core.addProxyConfig(proxy);
        core.setDefaultProxyConfig(proxy);
    }

    /**
     * Builds account 0 anew; save() stores it once the core accepts its address.
     */
    public static final class Builder {
        private final FYSipCore core;
        private String username;
        private String password;
        private String domain;

        public Builder(FYSipCore core) {
            this.core = core;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public void save() throws FYSipCoreException {
            core.createProxyConfig("sip:" + username + "@" + domain);
            getInstance().prefs.edit().putString("username", username).putString("password", password)
                    .putString("domain", domain).commit();
            getInstance().reload();
        }
    }
}

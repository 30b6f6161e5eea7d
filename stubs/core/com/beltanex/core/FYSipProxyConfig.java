// Stand-in for the native SIP/media engine's API: one SIP account's proxy config. Registration is
// switched by edit().enableRegister(b).done(); the core's refreshRegisters() registers it.
package com.beltanex.core;

public class FYSipProxyConfig {
    private final FYSipAddress identity;
    private boolean registerEnabled = true;
    private boolean registered;

    FYSipProxyConfig(FYSipAddress identity) {
        this.identity = identity;
    }

    public FYSipProxyConfig edit() {
        return this;
    }

    public FYSipProxyConfig enableRegister(boolean enabled) {
        registerEnabled = enabled;
        return this;
    }

    /**
     * Switching registration off unregisters at once; switching it on waits for refreshRegisters.
     */
    public void done() {
        registered = registered && registerEnabled;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public String getIdentity() {
        return identity.asStringUriOnly();
    }

    public String getDomain() {
        return identity.getDomain();
    }

    /**
     * As the last refreshRegisters() left it.
     */
    public boolean isRegistered() {
        return registered;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }
}

// Stand-in for the native SIP/media engine's API: a SIP address, sip:user@domain with an optional
// display name.
package com.beltanex.core;

public class FYSipAddress {
    private String displayName;
    private final String userName;
    private final String domain;

    FYSipAddress(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + "@" + domain;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}

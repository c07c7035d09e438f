/*
 * A SIP party: user name, domain, display name and URI scheme.
 */
package com.ixlator.mv.webrtcsdk.session;

/**
 * A mutable holder with only the default constructor: every field starts as null and every setter
 * stores its argument unchanged, with no check, so callers must expect null from any getter not
 * yet set.
 */
public class RemoteContact {
    private String userName;
    private String domain;
    private String displayName;
    private String scheme;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}

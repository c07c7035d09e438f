/*
 * The SIP account and server settings that IxlaTorUA hands to the SIP manager.
 */
package com.ixlator.mv.webrtcsdk.sip;

import com.ixlator.mv.webrtcsdk.sip.enums.Transport;

public class ACSipAccount {
    public static final String SIP = "sip";

    public String username;
    public String displayname;
    public String password;
    public String authName;
    public String proxyAddress;
    public String domain;
    public int port;
    public Transport transport;
}

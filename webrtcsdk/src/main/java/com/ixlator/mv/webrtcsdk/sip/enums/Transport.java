/*
 * Lists the SIP transport choices passed with the proxy settings to setServerConfig.
 */
package com.ixlator.mv.webrtcsdk.sip.enums;

public enum Transport {
    UDP,
    TCP,
    TLS;
}

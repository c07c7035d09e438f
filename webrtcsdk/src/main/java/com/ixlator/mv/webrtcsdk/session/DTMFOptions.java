/*
 * How DTMF is sent (SIP INFO or WebRTC tones) and the tone duration and gap in milliseconds.
 */
package com.ixlator.mv.webrtcsdk.session;

public class DTMFOptions {

    public enum DTMFMethod {
        SIP_INFO,
        WEBRTC
    }

    public DTMFMethod dtmfMethod = DTMFMethod.WEBRTC;
    public int duration = 100;
    public int intervalGap = 50;
}

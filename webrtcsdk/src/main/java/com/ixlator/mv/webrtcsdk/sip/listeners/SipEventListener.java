/*
 * Receives SIP-layer events; IxlaTorUA implements it to track registration and to turn incoming
 * calls, with their SDP, into sessions.
 */
package com.ixlator.mv.webrtcsdk.sip.listeners;

import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;

public interface SipEventListener {
    void loginStateChanged(boolean isLogin, int statusCode, String reason);
    void incomingCall(String sdp, ACSipCall acCall, InfoAlert infoAlert);
}

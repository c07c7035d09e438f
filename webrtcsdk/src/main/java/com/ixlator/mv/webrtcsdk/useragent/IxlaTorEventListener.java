/*
 * Callbacks the application registers through IxlaTorUA.setListener to hear about new incoming
 * sessions, registration changes and instant messages. loginStateChanged and incomingCall run on
 * the SDK thread inside a try block that logs any Throwable, while the two instant-message
 * callbacks are invoked without that guard.
 */
package com.ixlator.mv.webrtcsdk.useragent;

import com.ixlator.mv.webrtcsdk.im.InstanceMessageStatus;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;

/**
 * By the time incomingCall fires, the session is already in the session list, has its ID and has
 * sent ringing; calls rejected at the session cap or redirected never reach it.
 */
public interface IxlaTorEventListener {

    /**
     * Called when a new incoming call is started
     *
     * @param ixlaTorSession new incoming call
     */
    void incomingCall(IxlaTorSession ixlaTorSession, InfoAlert infoAlert);

    /**
     * Called when there is a change in the login state of the UA to the SIP proxy.
     *
     * @param loggedIn true when login was successful, otherwise false
     */
    void loginStateChanged(boolean loggedIn, int statusCode, String reason);

    /**
     * Instant Message callback. Called when a instant message is received.
     *
     * @param remoteContact Remote parties contact information
     * @param content       Message contents
     */
    void onIncomingInstantMessage(RemoteContact remoteContact, String content);

    /**
     * Instant Message callback. Called when a instant message was successfully delivered or if a failure occurred while delivering the message.
     *
     * @param instanceMessageStatus delivery status
     * @param messageID             ID of the instant message
     */
    void onInstantMessageStatus(InstanceMessageStatus instanceMessageStatus, long messageID);
}

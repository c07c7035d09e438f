package com.ixlator.mv.webrtcsdk.im;

import com.ixlator.mv.webrtcsdk.session.RemoteContact;

/**
 * This interface notifies of incoming message events.
 */
public interface InstantMessageCallback {
	/**
	 * This callback is called when sending instance message has a status change
	 * @param instanceMessageID - The instance message ID of the sent message
	 * @param statusCode - The SIP status code of the message respond received
	 */
	void onInstantMessageStatus(int statusCode, long instanceMessageID);
	
	/**
	 * Notify when an instance message is received
	 * @param from - The <code>RemoteContact</code> of the instance message
	 * @param body - The body of the instance message
	 */
	void onInstantMessage(RemoteContact from, String body);	
}

package com.ixlator.mv.webrtcsdk.im;

/**
 * This enum contains the instance message state 
 */
public enum InstanceMessageStatus {
	/**
	 * The instance message was successfully sent 
	 */
	SUCCESS, 
	/**
	 * The instance message was accepted by proxy server
	 */	
	ACCEPTED, 
	/**
	 * The instance message was not found
	 */	
	NOT_FOUND, 
	/**
     * An unknown error occurred
     */
	UNKNOWN_ERROR
}

/*
 * Holds a message ID as the raw pointer value of a SWIG void pointer; the static getID reads that
 * value back from a message status parameter's user data, and the default ID is the current time
 * in milliseconds.
 */
package com.ixlator.mv.webrtcsdk.im;

import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.SWIGTYPE_p_void;

/**
 * This class represents an instance message used to send or receive instance message
 * (Using the SIP method MESSAGE)
 * @see InstantMessageCallback
 */
public class InstanceMessageID extends SWIGTYPE_p_void {

	private long ID;
	
	public InstanceMessageID() {
		this(System.currentTimeMillis());
	}
	
	public InstanceMessageID(long ID) {
		super(ID,false);
		this.ID=ID;
	}
	
	public long getID() {
		return ID;
	}
	
	public static long getID(OnInstantMessageStatusParam prm) {
		return getCPtr(prm.getUserData());
	}
	
	@Override
	public String toString() {
		return "ID: " + ID;
	}
}

package com.ixlator.mv.webrtcsdk.session;

/**
 * This interface defines the events for handling every session state change. 
 * For example: call progress if the call is trying or ringing, call terminated if the call is terminated
 * and ect.
 * <P>
 * This class can be implemented by the client application if notified of session events.
 * @see IxlaTorSession
 */
public interface IxlaTorSessionEventListener {

	/**
	 * The call is terminated
	 * @param ixlaTorSession current call (session) object 
	 * @param info The termination info of the call
	 * @see TerminationInfo
	 */
	void callTerminated(IxlaTorSession ixlaTorSession, TerminationInfo info);
	
	/**
	 * The call trying or ringing
	 * @param ixlaTorSession current call (session) object 
	 */
	void callProgress(IxlaTorSession ixlaTorSession);
	
	/**
	 * Remote video start displaying
	 * @param ixlaTorSession current call (session) object  
	 */
	void reinviteWithVideoCallback(IxlaTorSession ixlaTorSession);
	
	/**
	 * 
	 * @param isFrontFacingNow - True if the front facing camera is now in use
	 */
	void cameraSwitched(boolean isFrontFacingNow);
	
	/**
	 * Media session failed
	 * @param ixlaTorSession current call (session) object
	 */
	void mediaFailed(IxlaTorSession ixlaTorSession);
	
	/**
	 * Incoming notify event for the session
	 * @param notifyEvent see NotifyEvent will all its options
	 * @param notifyNote some text about its event
	 */
	void incomingNotify(NotifyEvent notifyEvent, String notifyNote);
}

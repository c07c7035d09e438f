/*
 * Adapts one ACCall to the public IxlaTorSession interface and fans the call's events out to
 * registered application listeners. Sessions are built only through createIncomingCall or call,
 * which hand the session's two private listener objects to a new ACCall; almost every public
 * method then delegates to that ACCall. SIP-side events arrive through CallSessionEventListener
 * and media-side events through WebRTCEventListener, each looping over sessionEventListenerList
 * and catching per listener. On termination the call is disposed, the session is removed from
 * IxlaTorUA, and its listeners and user data are cleared.
 */
package com.ixlator.mv.webrtcsdk.session;

import android.app.Activity;

import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;
import com.ixlator.mv.webrtcsdk.sip.listeners.SessionEventListener;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorUA;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;
import com.ixlator.mv.webrtcsdk.webrtc.listeners.WebRTCCallEventListener;

import java.util.ArrayList;
import java.util.Hashtable;

import org.webrtc.SurfaceViewRenderer;

public final class IxlaTorSessionImpl implements IxlaTorSession {
		//
		// factory methods & locals
		//
		private final static String TAG = "IxlaTorSessionImpl";

		/**
		 * Set once by a factory through setCallObject and never replaced; nearly every public
		 * method dereferences it directly, so a session is usable only after a factory has
		 * returned it.
		 */
		private ACCall acCall;
		/**
		 * Assigned from outside through setSessionID; stays 0, Java's default, until then.
		 */
		private int sessionID;
		private Object userData = null;

		/**
		 * Points to this object from the constructor on; the inner listener classes pass it to
		 * application callbacks as the session the event belongs to.
		 */
		private IxlaTorSessionImpl instance = null;

		/**
		 * To avoid missing callback exception catch (Throwable) should 
		 * be used instead of catch(Exception) in callback exception handling.
		 */
		private CallSessionEventListener callSessionEventListener = new CallSessionEventListener();

		/**
		 * Created along with the session, as is callSessionEventListener, so both already exist
		 * when a factory passes them to the new ACCall.
		 */
		private WebRTCEventListener webRTCEventListener = new WebRTCEventListener();

		/**
		 * Notification order is registration order. Callbacks walk this list with a for-each loop,
		 * so a listener that adds or removes listeners from inside a callback may make the
		 * iterator throw ConcurrentModificationException outside the per-listener try. The list is
		 * cleared when the call terminates.
		 */
		private ArrayList<IxlaTorSessionEventListener> sessionEventListenerList = new ArrayList<IxlaTorSessionEventListener>();

	    //
		// realize IxlaTorSession interface
		// 
		
		@Override
		public void addSessionEventListener(
				IxlaTorSessionEventListener sessionEventListener) {
			// contains uses equals, so registering the same listener twice leaves one entry and
			// one notification per event.
			if (!sessionEventListenerList.contains(sessionEventListener))
				sessionEventListenerList.add(sessionEventListener);
		}
		
		@Override
		public void removeSessionEventListener(
				IxlaTorSessionEventListener sessionEventListener) {
			// Removes one matching entry; nothing happens if the listener was never added.
			sessionEventListenerList.remove(sessionEventListener);
		}

		
		@Override
		public CallState getCallState() {
			return acCall.getCallState();
		}
		
		@Override 
		public CallTermination getTermination() {
			return acCall.getTermination();
		}
		
		public ACCall getAcCall() {
    		return acCall;
    	}
    	
		@Override
		public int getSessionID() {
			return sessionID;
		}
		
		public void setSessionID(int sessionID) {
			this.sessionID = sessionID;
		}
		
		
		
		@Override
		public void setLocaLRenderPosition(int xPercentage, int yPercentage) {
			acCall.setLocaLRenderPosition(xPercentage, yPercentage);
		}
		
	    //
		// factory methods etc.
		//
		private IxlaTorSessionImpl() { // c'tor is private - use a factory method instead
			instance = this;
		}

		// incoming call
		public synchronized static IxlaTorSessionImpl createIncomingCall(ACSipCall call, boolean hasVideo) {
				IxlaTorSessionImpl session = new IxlaTorSessionImpl();
				ACCall acCall = new ACCall(session.callSessionEventListener, session.webRTCEventListener, call, null);
				acCall.setWithVideo(hasVideo);
				acCall.prepareIncomingCall();
				session.setCallObject(acCall);
				return session;
		}

		// outgoing call
		public synchronized static IxlaTorSessionImpl call(RemoteContact callTo, boolean withVideo, Hashtable<String, String> inviteHeaders) throws WebRTCException {
			IxlaTorSessionImpl session = new IxlaTorSessionImpl();
			ACCall acCall = new ACCall(session.callSessionEventListener, session.webRTCEventListener, inviteHeaders);
			// Stored before acCall.call starts the call, so any callback reaching this session
			// during that call, several of which read acCall, finds it already set.
			session.setCallObject(acCall);
			acCall.setWithVideo(withVideo);
			acCall.call(callTo);
			return session;
		}

		private void setCallObject(ACCall acCall) {
			this.acCall = acCall;
		}
		
		@Override
		public void answer(Hashtable<String, String> inviteHeaders,
				boolean withVideo) {
			// The user agent is notified of the answer before the ACCall answers with the given
			// headers and video choice.
			IxlaTorUA.getInstance().answeringCall(this);

			acCall.answer(inviteHeaders, withVideo);
		}

		@Override
		public void reject(Hashtable<String, String> inviteHeaders) {
			acCall.reject(inviteHeaders);
		}

		@Override
		public void redirect(RemoteContact remoteContact,
				Hashtable<String, String> inviteHeaders) {
			acCall.redirect(remoteContact, inviteHeaders);
		}
		
		@Override
		public void terminate() {
			acCall.terminateCall();
		}

		@Override
		public void muteAudio(boolean mute) {
			acCall.muteAudio(mute);
		}

		@Override
		public void muteVideo(boolean mute) {
			// Video mute requests on audio-only calls are ignored.
			if (!hasVideo()) {
				return;
			}
			acCall.muteVideo(mute);
		}

		/**
		 * Checks the other session first: it must be in HOLD and held locally, not just held by
		 * the remote side; then this session must be CONNECTED. E.g. with the other session
		 * CONNECTED, CONFERENCE_2ND_SESSION_NOT_ON_HOLD is thrown and this session's state is
		 * never examined.
		 */
		private void addToConference(IxlaTorSessionImpl ixlaTorSession) throws WebRTCException{
			// 2nd session must be on hold.
			if (!(ixlaTorSession.getCallState()==CallState.HOLD && ixlaTorSession.isLocalHold())) {
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.CONFERENCE_2ND_SESSION_NOT_ON_HOLD);
			}

			// 1st session must be active.
			if (this.getCallState()!=CallState.CONNECTED) {
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.CONFERENCE_1ST_SESSION_NOT_ACTIVE);
			}

			acCall.addToConference(ixlaTorSession.acCall);
		}

		@Override
		public boolean isAudioMuted() {
			return !acCall.isAudioEnabled();
		}

		@Override
		public boolean isVideoMuted() {
			return !acCall.isVideoEnabled();
		}

		@Override
		public void sendDTMF(DTMF dtmf) {
			acCall.sendDTMF(dtmf);
		}

		@Override
		public void sendInfo(String infoText) {
			acCall.sendInfo(infoText);
		}

		@Override
		public boolean isOutgoing() {
			return acCall.isOutgoing();
		}

		@Override
		public boolean hasVideo() {
			return acCall.hasVideo();
		}

		@Override
		public RemoteContact getRemoteNumber() {
			return acCall.getRemoteNumber();
		}

		@Override
		public void setWithVideo(boolean withVideo) {
			acCall.setWithVideo(withVideo);			
		}
		
		@Override
		public void showVideo(Activity activity) throws WebRTCException {
			acCall.showVideo(activity);
		}

		@Override
		public void showVideo(SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView) throws WebRTCException {
			acCall.showVideo(localVideoView, remoteVideoView);
		}
		
		@Override
		public void switchCamera() {
			acCall.switchCamera();
		}

		@Override
		public boolean hold(boolean hold) {
			return acCall.hold(hold);
		}

		@Override
		public void reinviteWithVideo() {
			acCall.reinviteWithVideo();
		}

		@Override
		public void stopVideo() {
			acCall.stopVideo();
		}

		@Override
		public boolean isLocalHold() {
			return acCall.isLocalHold();
		}
		@Override
		public boolean isDelayedOffer() {
			return acCall.isDelayedOffer();
		}
		@Override
		public boolean isRemoteHold() {
			return acCall.isRemoteHold();
		}
		
		@Override
		public ACCallStatistics getStats() {
			return acCall.getStats();
		}
		
		/**
		 * Not part of IxlaTorSession; forwards a network change to the call.
		 */
		public void handleNetworkChange() {
			acCall.handleNetworkChange();
		}

		@Override
		public int duration() {			
			return acCall.getCallDuration();
		}
		
		@Override
		public long getCallStartTime() {			
			return acCall.getCallStartTime();
		}

		@Override
		public void setUserData(Object data) {
			this.userData = data;
		}

		@Override
		public Object getUserData() {
			return userData;
		}

		public void sendRinging() {
			acCall.sendRinging();
		}
		

		@Override
		public RemoteContact getRedirectContact() {
			return acCall.getRedirectContact();
		}

		@Override
		public boolean transferCall(RemoteContact remoteContact) {
			
			// Only CONNECTED passes; a held call, or one in any other state, returns false after a
			// debug log, and the ACCall is never asked to transfer.
			if (acCall.getCallState() != CallState.CONNECTED) {
				Log.d(TAG, "Trying to call transfer in wrong call state: " + acCall.getCallState());
				return false;
			}
			acCall.transferCall(remoteContact);
			return true;
			
		}
		
		@Override
	    public boolean transferCall(IxlaTorSession transferToSession) {
	    	
	    	// Together with the next check, only HOLD passes for this session: CONNECTED passes
	    	// here and then fails below with the hold message, while any other state fails here;
	    	// the two checks differ only in the text logged.
	    	if (acCall.getCallState() != CallState.CONNECTED && acCall.getCallState() != CallState.HOLD) {
				Log.d(TAG, "Trying to call transfer in wrong call state: " + acCall.getCallState());
				return false;
			}
	    	
	    	if (acCall.getCallState() != CallState.HOLD) {
				Log.d(TAG, "First session should be in hold state");
				return false;
			}
	    	
	    	// The target may be either connected or on hold.
	    	if (transferToSession.getCallState() != CallState.CONNECTED && transferToSession.getCallState() != CallState.HOLD) {
				Log.d(TAG, "Trying to call transfer when transferToSession is in wrong call state: " + transferToSession.getCallState());
				return false;
			}
	    	
	    	// The cast requires the target to be an IxlaTorSessionImpl; any other
	    	// implementation throws ClassCastException here, after all state checks have passed.
	    	ACCall transferToACCall = ((IxlaTorSessionImpl)transferToSession).getACCall(); 
	    	acCall.transferCall(transferToACCall);	
	    	
	    	return true;
	    }

	    @Override
	    public RemoteContact getTransferContact() {
	    	return acCall.getTransferContact();
	    }

	    @Override
	    public CallTransferState getTransferState() {
	    	return acCall.getTransferState();
	    }

	    protected ACCall getACCall() {
	    	return acCall;
	    }

		/**
		 * Receives media-layer events from the ACCall: camera switches and media failures go to
		 * application listeners, while ICE completion and call failures go back into the call.
		 */
		private class WebRTCEventListener implements WebRTCCallEventListener {

			@Override
			public void cameraSwitched(boolean isFrontFacingNow) {
				for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
					Log.d(TAG, "WebRTCEventListener frontCamera: " + isFrontFacingNow);
					try {
						sessionEventListener.cameraSwitched(isFrontFacingNow);
					} catch (Throwable e) {
						Log.d(TAG, "Error in callback - cameraSwitched. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onIceGatheringComlete() {
			    // ICE gathering completion is handed back to the call; application listeners are
			    // not told.
			    acCall.onIceGatheringComplete();
			}

			@Override
			public void callFailed(int dialogId) {
			   	// Turns a media failure on the given dialog into a call termination with
			   	// TERMINATED_MEDIA_FAILED; no application listener is called here.
			   	acCall.terminateCall(dialogId, CallTermination.TERMINATED_MEDIA_FAILED);
			}

			@Override
			public void mediaFailed() {
				for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
					Log.d(TAG, "WebRTCEventListener mediaFailed ");
					try {
						sessionEventListener.mediaFailed(instance);
					} catch (Throwable e) {
						Log.d(TAG, "Error in callback - mediaFailed. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Receives SIP-level call events from the ACCall and relays them to application listeners;
		 * termination also tears the session down.
		 */
		private class CallSessionEventListener implements SessionEventListener {

			@Override
			public void callTerminated(ACCall call, TerminationInfo terminationInfo) {
				Log.d(TAG, "callTerminated");

				String callID = call.getCallID();
				Log.d(TAG, "callTerminated callID = " + callID);
				
				Log.d(TAG, "call transfer state = " + call.getDialogTransferState());
				Log.d(TAG, "call transfer mode = " + call.getDialogTransferMode());
				
				// A null call ID skips both notification and cleanup, leaving the session
				// registered and its listeners in place.
				if (callID != null) {					
					for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
						Log.d(TAG, "sessionEventListener session termination; " + acCall.getTermination());
						try {
							sessionEventListener.callTerminated(instance, terminationInfo);
						} catch (Throwable e) {
							Log.d(TAG, "Error in callback - callTerminated. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
							e.printStackTrace();
						}
					}
					Log.d(TAG, "removing session");
					// Cleanup runs only after every listener has been called, so listeners can
					// still query the session inside callTerminated. Afterwards the list is empty,
					// so a repeated callTerminated notifies nobody, and getUserData returns null.
					call.dispose();
					IxlaTorUA.getInstance().removeSession(instance);
				    sessionEventListenerList.clear();
				    callSessionEventListener = null;
				    userData = null;
				}
			}

			@Override
			public void callProgress(ACCall call,CallState callState) {
				// callState is only logged; listeners receive just the session and read the state
				// through getCallState.
				Log.d(TAG, "callProgress: " + callState);
				for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
					Log.d(TAG, "sessionEventListener session callstate; " + callState);
					try {
						sessionEventListener.callProgress(instance);
					} catch (Throwable e) {
						Log.d(TAG, "Error in callback - callProgress. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
						e.printStackTrace();
					}
				}
			}

			@Override
			public void reinviteWithVideoCallback() {
				Log.d(TAG, "reinviteWithVideoCallback");
				for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
					Log.d(TAG, "sessionEventListener reinviteWithVideoCallback");
					try {
						sessionEventListener.reinviteWithVideoCallback(instance);
					} catch (Throwable e) {
						Log.d(TAG, "Error in callback - reinviteWithVideoCallback. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
						e.printStackTrace();
					}
				}
				
			}
			
			@Override
			public void incomingNotify(NotifyEvent notifyEvent, String value) {
				Log.d(TAG, "incomingNotify");
				for (IxlaTorSessionEventListener sessionEventListener : sessionEventListenerList) {
					Log.d(TAG, "sessionEventListener incomingNotify");
					try {
						Log.d(TAG, "incomingNotify: " + notifyEvent);
						Log.d(TAG, "incomingNotify value: " + value);
						// The event and its note are forwarded unchanged to every listener.
						sessionEventListener.incomingNotify(notifyEvent, value);
					} catch (Throwable e) {
						Log.d(TAG, "Error in callback - incomingNotify. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
						e.printStackTrace();
					}
				}
				
			}
		}

	}

package com.ixlator.mv.webrtcsdk.session;

import android.app.Activity;

import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;

import java.util.Hashtable;

import org.webrtc.SurfaceViewRenderer;

	/**
	 * Main WebRTC call interface. This interface represents a single call. 
	 * Methods such as Answer, Reject, Hold, Mute, SendDTMF will control the media session
	 * that represents the particular call.
	 * 
	 * The <code>IxlaTorSession</code> object can be configured with: 
	 * <li><code>IxlaTorSessionEventListener</code> - Monitoring the call state change events.
	 */
	public interface IxlaTorSession {
		
		/**
		 * Register session event listener.
		 * @param sessionEventListener the listener to register
		 */
		public void addSessionEventListener (IxlaTorSessionEventListener sessionEventListener);
		
		/**
		 * Remove session event listener.
		 * @param sessionEventListener
		 */
		public void removeSessionEventListener (IxlaTorSessionEventListener sessionEventListener);
		
		/** 
		 * Current call state 
		 * @return Returns the current call state
		 */
		public CallState getCallState();
		
		/**	
		 * @return Returns the termination type of a terminated call  
		 */
		public CallTermination getTermination();
		
		/**
		 * @return Returns the session ID  
		 */
		public int getSessionID();
		
		/**
		 * @param xPercentage Left position of the local video window
		 * @param yPercentage Top position of the local video window
		 */
		public void setLocaLRenderPosition(int xPercentage, int yPercentage);
		
		/**
		 * Answer the call.
		 * @param inviteHeaders Hashtable of header parameters. 
		 *        The key is the header name and the value is the header value. 
		 *        Throw an exception if the key or the value are null
		 * @param withVideo Start media session with video
		 */
		public void answer(Hashtable<String, String> inviteHeaders, boolean withVideo);
		
		/**
		 * Reject the call.
		 * @param inviteHeaders Hashtable of header parameters. 
		 *        The key is the header name and the value is the header value. 
		 *        Throw an exception if the key or the value are null
		 */
		public void reject(Hashtable<String, String> inviteHeaders);
		
		/**
		 * Redirect the call.
		 * @param remoteContact The contact to which the call is redirected.
		 * @param inviteHeaders Hashtable of header parameters. 
		 *        The key is the header name and the value is the header value. 
		 *        Throw an exception if the key or the value are null
		 */
		public void redirect(RemoteContact remoteContact, Hashtable<String, String> inviteHeaders);

		/**
		 * Terminate the call.
		 */
		public void terminate();

		/**
		 * Mute audio or disable audio capture.
		 * @param muted Enable/Disable device audio capture.
		 */
		public void muteAudio(boolean muted);
		
		/**
		 * Mute video or disable video capture.
		 * @param muted Enable/Disable device video capture.
		 */
		public void muteVideo(boolean muted);
		
		/**
		 * @return Current device audio capture status.
		 */
		public boolean isAudioMuted();
		
		/**
		 * @return Current device video capture status.
		 */
		public boolean isVideoMuted();
		
		/**
		 * Send DTMF
		 * @param dtmf
		 */
		public void sendDTMF(DTMF dtmf);
		
		/**
		 * Send SIP info.
		 * @param infoText info text
		 */
		public void sendInfo(String infoText);
		
		/**
		 * @return Returns if the current call is outgoing.
		 */
		public boolean isOutgoing();
		
		/**
		 * @return Returns if the current call is a video call.
		 */
		public boolean hasVideo();
		
		/**
		 * @return Returns the <code>RemoteContact</code> of the remote participant.
		 */
		public RemoteContact getRemoteNumber();
		
		/**
		 * @param enableVideo Enable/Disable video
		 */
		public void setWithVideo(boolean enableVideo);

		/**
		 * @param activity The activity used to show local and remote video.
		 * @throws WebRTCException 
		 */
		public void showVideo(Activity activity) throws WebRTCException;		
		
		/**
		 * 
		 * @param localVideoView Set the surface view to render local video
		 * @param remoteVideoView Set the surface view to render remote video
		 * @throws WebRTCException 
		 */
		public void showVideo(SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView) throws WebRTCException;

		/**
		 * Switch between front facing and back facing camera.
		 */
		public void switchCamera();

		/**
		 * Place current media session on hold or un-hold.
		 * @param hold true to place the call on hold, false to resume it.
		 */
		public boolean hold(boolean hold);

		/**
		 * Used for video call only. 
		 * Will send reinvite with Video so the other side know to render it's Video.
		 */
		public void reinviteWithVideo();
		
		/**
		 * Stops the local video.
		 */
		public void stopVideo();

		/**
		 * @return Returns local hold state.
		 */
		public boolean isLocalHold();
		
		/**
		 * @return Returns whether the SDP on the current connection call sent on the INVITE.
		 * If the value is <code>true</code>, the SDP wasn't sent on the INVITE.
		 * If the value is <code>false</code>, the SDP was sent on the INVITE.
		 */
		public boolean isDelayedOffer();
		
		/**
		 * @return Returns remote hold state.
		 */
		public boolean isRemoteHold();
		
		/**
		 * Returns an ACCallStatistics with inbound RTP figures (packets and bytes received,
		 * packets lost, jitter, fraction lost), outbound figures (packets and bytes sent) and a
		 * map of full RTCStats entries. In IxlaTorSessionImpl the object comes straight from
		 * the call's getStats, so when the figures are gathered and whether they are refreshed is
		 * decided by the call object, not by the session.
		 */
		public ACCallStatistics getStats();
		
		/** 
		 * @return Returns the total duration of the call
		 */
		public int duration();
		
		/** 
		 * @return Returns the start time of the call
		 */
		public long getCallStartTime();

		/**
		 * User can associate any data with the call
		 */
		public void setUserData(Object data);

		/**
		 * User can associate any data with the call.
		 * User needs to check the returned object type.
		 */
		public Object getUserData();
		
		/**
	     * Get Redirect Contact
	     * @return Returns the redirect contact,
	     * represented in RemoteContact class 
	     */
		public RemoteContact getRedirectContact();
		
		/**
	     * Transfer current session to the chosen remote contact 
	     * @param remoteContact Represents the remote party in the remote contact class.
	     * @return returns true if call transfer was called properly, false if not in right state.
	     */
		public boolean transferCall(RemoteContact remoteContact);
		
		/**
	     * Transfer current session to the the chosen transferToSession
	     * @param transferToSession Represents the session
	     * @return true, if call transfer was call properly, false if not in right state.
	     */
		public boolean transferCall(IxlaTorSession transferToSession);
		
		/**
	     * Get current transfer contact 
	     * @return transfer contact of call
	     */
		public RemoteContact getTransferContact();
		
		/**
	     * Get current transfer state 
	     * @return transfer state of call
	     */
		public CallTransferState getTransferState();
	}

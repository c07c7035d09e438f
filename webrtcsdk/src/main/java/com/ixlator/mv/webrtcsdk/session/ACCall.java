/*
 * Ties one SIP call to the WebRTC media sessions that serve its SIP dialogs, and presents them to
 * the app as a single call. Outgoing calls start in call(), and incoming ones are answered in
 * answer(). Each path creates an ACWebRTCCall through ACWebRTCManager and stores it in a map keyed
 * by dialog id, where -1 means not yet bound to a dialog. The SIP layer drives the rest through
 * two inner listeners. RequestSDP hands it the local SDP once ICE gathering finishes or a wait
 * period runs out. CallEventListener updates hold, video and call state and forwards events to the
 * app's SessionEventListener. The hold, video, ICE and network-change flags are shared between the
 * public methods and these callbacks.
 */
package com.ixlator.mv.webrtcsdk.session;

import android.app.Activity;
import android.os.Handler;

import com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;
import com.ixlator.mv.webrtcsdk.sip.ACSipManager;
import com.ixlator.mv.webrtcsdk.sip.CallDialog;
import com.ixlator.mv.webrtcsdk.sip.listeners.IHoldCompleteListener;
import com.ixlator.mv.webrtcsdk.sip.listeners.SessionEventListener;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;
import com.ixlator.mv.webrtcsdk.webrtc.ACWebRTCCall;
import com.ixlator.mv.webrtcsdk.webrtc.ACWebRTCManager;
import com.ixlator.mv.webrtcsdk.webrtc.SdpUtils;
import com.ixlator.mv.webrtcsdk.webrtc.listeners.WebRTCCallEventListener;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.SurfaceViewRenderer;

public class ACCall
{
    private static final String TAG = "ACCall";

    /**
     * Video flag used before any media session exists and passed to initCall for new sessions. Set
     * true by reinviteWithVideo(), by the delayed-offer path of answer(), and when remote SDP adds
     * video to a call that had none.
     */
    private boolean videoEnabled = true;
    /**
     * Passed to createAnswer. It is true when the remote side switched video on, so local video
     * joins muted. It is false after reinviteWithVideo(), and the inverse of withVideo in a
     * standard answer().
     */
    private boolean videoMuted = false;
    /**
     * Set from each remote SDP in checkForHold.
     */
    private boolean remoteHold;
    /**
     * Set by hold(). The call counts as held when either this flag or remoteHold is true.
     */
    private boolean localHold;
    /**
     * Set by reinviteWithVideo() only when video was off. The next CONNECTED progress consumes it,
     * firing reinviteWithVideoCallback once and then clearing it.
     */
    private boolean reinviteWithVideo;
    private boolean isOutgoing = false;
    /**
     * Cleared at the start of each requestLocalSDP and set by onIceGatheringComplete. The wait
     * loop in requestLocalSDP polls it to stop early.
     */
    private boolean isIceComplete = false;
    /**
     * Set by handleNetworkChange and cleared when callProgress reports CONNECTED. While it is set,
     * terminateCall(int, CallTermination) returns without ending the SIP call or its media.
     */
    private boolean isInNetworkchange = false;
    /**
     * Last SDP received from the SIP side in requestLocalSDP.
     */
    public String remoteSDP;
    /**
     * Nulled before each new offer or answer, then filled by requestLocalSDP with the SDP it
     * returns to the SIP layer.
     */
    public String localSDP;
    /**
     * True when answer() found no SDP in the INVITE, so this side had to make the offer.
     */
    private boolean isDelayedOffer = false;

    /**
     * Milliseconds that requestLocalSDP waits for ICE gathering. It starts at the configured
     * period. Re-INVITEs, replaced calls, incoming transfers and video re-invites set it to 500,
     * and no code here sets it back.
     */
    private int timeout = ACConfiguration.getConfiguration().getIceCandidateWaitPeriod();
    private ACSipCall sipCall;

    /**
     * Media sessions keyed by SIP dialog id. Key -1 holds a session created before a dialog id was
     * known, or one created for an incoming transfer. All access goes through the three helpers
     * below, which wait while clearWebRTCCallHashMap runs.
     */
    private Map<Integer, ACWebRTCCall> webRTCCallHashMap = new ConcurrentHashMap<Integer, ACWebRTCCall>();
    /**
     * Same object as this. Passed to sessionEventListener as the call an event belongs to.
     */
    private ACCall instance;
    private RequestSDP requestSDPListener = new RequestSDP();
    private CallEventListener callEventListener = new CallEventListener();
    private SessionEventListener sessionEventListener;
    private WebRTCCallEventListener webRTCCallEventListener;
    /**
     * Null until the first callProgress.
     */
    private CallState callState = null;
    /**
     * Sent with the outgoing INVITE in call().
     */
    private Hashtable<String, String> inviteHeaders;

    public CallTermination getTermination()
    {
        return termination;
    }

    public void setTermination(CallTermination termination)
    {
        this.termination = termination;
    }

    public ACCall getConferencePartner()
    {
        return conferencePartner;
    }

    public void setConferencePartner(ACCall conferencePartner)
    {
        this.conferencePartner = conferencePartner;
    }

    /**
     * Filled from the TerminationInfo in callTerminated.
     */
    private CallTermination termination = null;
    /**
     * Linked both ways by addToConference.
     */
    private ACCall conferencePartner = null;

    private IHoldCompleteListener holdCompleteListener;
    /**
     * True while clearWebRTCCallHashMap iterates the map. The put, get and remove helpers spin
     * until it is false, so they never touch a map that is half cleared.
     */
    private volatile boolean clearingWebRtclist;

    public void setHoldCompleteListener(IHoldCompleteListener holdCompleteListener)
    {
        this.holdCompleteListener = holdCompleteListener;
    }

    public CallState getCallState()
    {
        return callState;
    }

    public void setCallState(CallState callState)
    {
        Log.d(TAG, "setCallState: " + callState);
        this.callState = callState;
    }

    private ACCall()
    {
    }

    /**
     * Outgoing-call form. sipCall stays null until call() creates it.
     */
    public ACCall(SessionEventListener sessionEventListener, WebRTCCallEventListener webRTCCallEventListener, Hashtable<String, String> inviteHeaders)
    {
        this(sessionEventListener, webRTCCallEventListener, null, inviteHeaders);
    }

    /**
     * A non-null incomingCall becomes sipCall at once and receives the headers. With null, sipCall
     * is created later by call().
     */
    public ACCall(SessionEventListener sessionEventListener, WebRTCCallEventListener webRTCCallEventListener, ACSipCall incomingCall, Hashtable<String, String> inviteHeaders)
    {
        instance = this;
        this.sessionEventListener = sessionEventListener;
        this.webRTCCallEventListener = webRTCCallEventListener;
        if (incomingCall != null)
        {
            this.sipCall = incomingCall;
            this.sipCall.setInviteHeaders(inviteHeaders);
        }
        this.inviteHeaders = inviteHeaders;
    }

    /**
     * If no media session exists yet, this waits once for 200 ms so one can appear, then positions
     * the local preview only if a session is found. Interruptions of the sleep are ignored.
     */
    public void setLocaLRenderPosition(int x, int y)
    {
        if (webRTCCallHashMap.size() <= 0)
        {
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
        }
        ACWebRTCCall webrtcCall = getWebRTCCall();
        if (webrtcCall != null)
        {
            webrtcCall.setLocaLRenderPosition(x,y);
        }
    }

    /**
     * Routes by the configured DTMF method: SIP_INFO goes through the SIP call, WEBRTC goes
     * through the media session of the active dialog, and any other method sends nothing.
     */
    public void sendDTMF(DTMF dtmf)
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        switch (ACConfiguration.getConfiguration().getDtmfOptions().dtmfMethod)
        {
            case SIP_INFO:
                sipCall.sendDTMF(dtmf);
                break;
            case WEBRTC:
                webrtcCall.sendDTMF(dtmf);
                break;
            default:
                break;
        }
    }

    public void sendInfo(String infoText)
    {
        sipCall.sendInfo(infoText);
    }

    /**
     * This and the mute and stop methods below act on the active dialog's media session, so they
     * need sipCall set and a session in the map.
     */
    public void switchCamera()
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        webrtcCall.switchCamera();
    }

    public void muteAudio(boolean muted)
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        webrtcCall.muteAudio(muted);
    }

    public void muteVideo(boolean muted)
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        webrtcCall.muteVideo(muted);
    }

    public void stopVideo()
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        webrtcCall.stopVideo();
    }

    public boolean isLocalHold()
    {
        return localHold;
    }

    public boolean isDelayedOffer()
    {
        return isDelayedOffer;
    }

    /**
     * Links both calls as conference partners and gives the other call this call's hold-complete
     * listener. It then marks the other call CONFERENCE_CONNECTING and un-holds it, which
     * renegotiates its media without hold.
     */
    public void addToConference(ACCall acCall)
    {
        acCall.setHoldCompleteListener(holdCompleteListener);
        acCall.setCallState(CallState.CONFERENCE_CONNECTING);
        acCall.setConferencePartner(this);
        this.setConferencePartner(acCall);
        acCall.hold(false);
    }

    /**
     * Does nothing while no media session exists. Otherwise it marks the network change, which
     * blocks dialog terminations until CONNECTED. It clears localSDP so the next requestLocalSDP
     * returns fresh SDP, and asks the media session for a new offer that keeps the current hold
     * state.
     */
    public void handleNetworkChange()
    {
        Log.d(TAG, "Handle network change");
        if (webRTCCallHashMap.size() <= 0)
        {
            return;
        }
        isInNetworkchange = true;
        localSDP = null;
        boolean hold = remoteHold || localHold;
        ACWebRTCCall webrtcCall = getWebRTCCall();
        webrtcCall.createOfferForNetworkChange(hold);
    }

    public boolean isIceGatheringComplete()
    {
        return isIceComplete;
    }

    public void setIceGatheringComplete(boolean iceGatheringComplete)
    {
        Log.d(TAG, "setIceGatheringComplete: " + iceGatheringComplete);
        this.isIceComplete = iceGatheringComplete;
    }

    /**
     * Ends the polling loop in requestLocalSDP early by setting the ICE flag.
     */
    public void onIceGatheringComplete()
    {
        setIceGatheringComplete(true);
        if (callState == CallState.CONNECTED && !reinviteWithVideo)
        {
        }
    }

    /**
     * Ends the SIP call only when dialogID is the active dialog. For any other dialog only that
     * dialog's media session is terminated and removed. With no SIP call, only the media for
     * dialogID is cleared. During a network change it returns before doing either.
     */
    public void terminateCall(int dialogID, CallTermination callTermination)
    {
        Log.d(TAG, "terminateCall: " + dialogID);
        if (sipCall != null)
        {
            if (isInNetworkchange)
            {
                Log.d(TAG, "Ending of call during network change is not permitted");
                return;
            }
            if (sipCall.getActiveDialog().getId() == dialogID)
            {
                sipCall.terminateCall(callTermination);
            }
        }
        clearWebRTCCall(dialogID);
    }

    public void sendRinging()
    {
        sipCall.sendRinging();
    }

    /**
     * Returns true before any media session exists. Afterwards it reports the active session's own
     * audio state.
     */
    public boolean isAudioEnabled()
    {
        if (webRTCCallHashMap.size() <= 0)
        {
            Log.d(TAG, "Webrtc call null, meaning before call - audio should be considered enabled");
            return true;
        }
        ACWebRTCCall webrtcCall = getWebRTCCall();
        return webrtcCall.isAudioEnabled();
    }

    /**
     * Before any media session exists, this reports the videoEnabled flag. Afterwards it asks the
     * active session, and returns false when the lookup finds none, for example after sipCall was
     * nulled.
     */
    public boolean isVideoEnabled()
    {
        if (webRTCCallHashMap.size() <= 0)
        {
            return videoEnabled;
        }
        ACWebRTCCall webrtcCall = getWebRTCCall();
        if (webrtcCall != null)
        {
            return webrtcCall.isVideoEnabled();
        }
        else
        {
            return false;
        }
    }

    public boolean isRemoteHold()
    {
        return remoteHold;
    }

    public RemoteContact getTransferContact()
    {
        return sipCall.getTransferContact();
    }

    public ACSipCall getTransferCall()
    {
        return sipCall.getTransferCall();
    }

    /**
     * This and the two dialog getters below return NONE once sipCall is null, which callTerminated
     * causes.
     */
    public CallTransferState getTransferState()
    {
        if (sipCall == null)
        {
            return CallTransferState.NONE;
        }
        else
        {
            return sipCall.getTransferState();
        }
    }

    public CallDialog.TransferState getDialogTransferState()
    {
        if (sipCall == null)
        {
            return CallDialog.TransferState.NONE;
        }
        else
        {
            return sipCall.getDialogTransferState();
        }
    }

    public CallDialog.TransferMode getDialogTransferMode()
    {
        if (sipCall == null)
        {
            return CallDialog.TransferMode.NONE;
        }
        else
        {
            return sipCall.getDialogTransferMode();
        }
    }

    /**
     * Only logs the result.
     */
    public class HoldCompleteListener implements IHoldCompleteListener
    {

        @Override
        public void holdComplete(boolean success)
        {
            Log.d(TAG, "Hold completed");
        }
    }

    /**
     * Receives SIP call events. It is attached to sipCall by call(), answer(), reject(),
     * redirect() and prepareIncomingCall().
     */
    public class CallEventListener implements ACSipCall.ICallEventListener
    {
        @Override
        public void callTerminated(TerminationInfo terminationInfo)
        {
            Log.d(TAG, "callTerminated: " + terminationInfo.callTermination);
            Log.d(TAG, "terminateCall webrtc");
            setTermination(terminationInfo.callTermination);
            // Stops the audio session only when call() or answer() started one, and clears the
            // flag so it is stopped once.
            if (audioStarted)
            {
                audioStarted = false;
                WebRTCAudioManager.getInstance().stopCall();
            }
            // Media is cleared before and after notifying the app. The second pass also terminates
            // any session added while the listener ran.
            clearWebRTCCallHashMap();
            if (sessionEventListener != null)
            {
                Log.d(TAG, "Calling session event listener");
                sessionEventListener.callTerminated(instance, terminationInfo);
            }
            else
            {
                Log.d(TAG, "No session event listener has been set");
            }
            clearWebRTCCallHashMap();
            // From here on, getWebRTCCall() returns null and the transfer getters return NONE.
            sipCall = null;
        }

        @Override
        public void callProgress(CallState callState)
        {
            Log.d(TAG, "callProgress: " + callState);
            // Fires on every HOLD progress, including one caused by remote SDP. transferCall
            // relies on this to transfer once the target is held.
            if(holdCompleteListener != null && callState == CallState.HOLD)
            {
                holdCompleteListener.holdComplete(true);
            }
            // First CONNECTED after a video re-invite this side started.
            if (reinviteWithVideo && callState == CallState.CONNECTED)
            {
                videoEnabled = true;
                if (sessionEventListener != null)
                {
                    sessionEventListener.reinviteWithVideoCallback();
                }
                reinviteWithVideo = false;
            }
            // A reconnection completes the network change, so terminations are allowed again.
            if (callState == CallState.CONNECTED)
            {
                isInNetworkchange = false;
            }
            setCallState(callState);
            if (sessionEventListener != null)
            {
                sessionEventListener.callProgress(instance, callState);
            }

        }

        @Override
        public void reinviteWithVideoCallback()
        {
            Log.d(TAG, "reinviteWithVideoCallback");
            if (sessionEventListener != null)
            {
                sessionEventListener.reinviteWithVideoCallback();
            }
        }

        /**
         * Clears remote hold and shortens the ICE wait. It builds a fresh media session with the
         * current video flag, starts its offer and stores it under -1, so the first lookup by the
         * new dialog's id binds it to that dialog.
         */
        @Override
        public void incomingTransfer()
        {
            Log.d(TAG, "incomingTransfer");
            remoteHold = false;
            timeout = 500;
            ACWebRTCCall webrtcCall = ACWebRTCManager.getInstance().initCall(videoEnabled, webRTCCallEventListener);
            reShowVideo(webrtcCall);
            webrtcCall.createOffer(false);

            putInWebRTCCallHashMap(-1, webrtcCall);

        }

        /**
         * Terminates and removes the old dialog's media session if present, then redisplays video
         * from the new dialog's session if that one is already in the map.
         */
        @Override
        public void transferDialogTerminated(int dialogID, int newDialogID)
        {
            Log.d(TAG, "transferDialogTerminated: " + dialogID);
            Log.d(TAG, "newDIalogID: " + newDialogID);
            Log.d(TAG, "webRTCCallHashMap size: " + webRTCCallHashMap.size());

            ACWebRTCCall webRTCCall = getFromWebRTCCallHashMap(dialogID);
            if (webRTCCall != null)
            {
                Log.d(TAG, "removing webrtc call");
                webRTCCall.terminateCall();
                removeWebRTCCall(dialogID);
            }
            ACWebRTCCall newCall = getFromWebRTCCallHashMap(newDialogID);

            if (newCall != null)
            {
                reShowVideo(newCall);
            }
        }

        @Override
        public void incomingNotify(NotifyEvent notifyEvent, String data)
        {
            Log.d(TAG, "incomingNotify");
            if (sessionEventListener != null)
            {
                sessionEventListener.incomingNotify(notifyEvent, data);
            }
        }
    }

    /**
     * SIP-side callbacks that request local SDP or deliver remote SDP.
     */
    public class RequestSDP implements ACSipCall.IRequestSDP
    {

        /**
         * Blocks the calling thread until ICE gathering completes or the timeout passes. The
         * lookup may move a -1 session onto dialogID. It returns null when no session is found,
         * without waiting.
         */
        @Override
        public String requestLocalSDP(String remoteSDP, int dialogID)
        {
            Log.d(TAG, "requestLocalSDP: " + dialogID);

            ACWebRTCCall webrtcCall = getWebRTCCall(dialogID);
            if (webrtcCall == null)
            {
                Log.d(TAG, "requestLocalSDP: webrtcCall is null! call might be terminated");
                return null;
            }
            else
            {
                ACCall.this.remoteSDP = remoteSDP;
            }

            // Reset so the loop waits for this negotiation's gathering, not one that finished
            // earlier.
            setIceGatheringComplete(false);

            Log.d(TAG, "icegathering set");

            if (sipCall == null)
            {
                Log.d(TAG, "Sipcall is null, probably before makecall");
            } else
            {
                Log.d(TAG, "SDP getCallState: " + sipCall.getCallState());
                Log.d(TAG, "SDP getDialogTransferMode: " + sipCall.getDialogTransferMode());
            }

            Log.d(TAG, "getIceCandidateWaitPeriod: " + timeout);

            // wait for ICE gathering, up to the timeout
            int waitTime = 100;
            // Sleeps in 100 ms steps. With timeout 500, i takes 0, 100, 200, 300 and 400, so there
            // are at most five sleeps, about 500 ms. With timeout 250, i takes 0, 100 and 200,
            // giving three sleeps of 300 ms. With timeout 0 there is no wait.
            for (int i = 0; i < timeout; i = i + waitTime)
            {
                try
                {
                    Thread.sleep(waitTime);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only skips the rest of that step; the loop keeps going.
                    e.printStackTrace();
                }
                if (isIceGatheringComplete())
                {
                    break;
                }
            }
            Log.d(TAG, "end wait period" + " isIceGatheringComplete: " + isIceGatheringComplete());

            // Prefers getLocalSDP and falls back to getCreatedLocalSDP when that is null.
            localSDP = webrtcCall.getLocalSDP();
            if (localSDP == null)
            {
                Log.d(TAG, "get created local SDP");
                localSDP = webrtcCall.getCreatedLocalSDP();
            }
            // Logs long SDPs in two pieces: the first 4000 characters, then the rest. Null when
            // neither exists yet, and the SIP side then keeps its own SDP.
            if (localSDP != null && localSDP.length() > 4000)
            {
                Log.d(TAG, "local sdp 1: " + localSDP.substring(0, 4000));
                Log.d(TAG, "local sdp 2: " + localSDP.substring(4000, localSDP.length()));
            } else
            {
                Log.d(TAG, "localSDP: " + localSDP);
            }

            return localSDP;
        }

        /**
         * Ignored when no media session exists. Otherwise it updates hold from the SDP and reports
         * HOLD or CONNECTED, then shortens later ICE waits. It clears localSDP and answers the
         * remote SDP.
         */
        @Override
        public void incomingReinvite(String remoteSDP)
        {
            ACWebRTCCall webrtcCall = getWebRTCCall();
            if (webrtcCall == null)
            {
                Log.d(TAG, "Webrtcall null: call might have been terminated");
                return;
            }
            boolean hold = checkForHold(remoteSDP);
            timeout = 500;
            boolean newVideoEnabled = SdpUtils.sdpHasVideo(remoteSDP);
            Log.d(TAG, "newVideoEnabled: " + newVideoEnabled);
            Log.d(TAG, "videoEnabled: " + videoEnabled);
            // Example: a call without video gets a re-INVITE whose SDP has video. Video turns on
            // but stays muted locally, and the app is told through reinviteWithVideoCallback.
            if (!videoEnabled && newVideoEnabled)
            {
                videoEnabled = true;
                videoMuted = true;
                webrtcCall.setVideoEnabled(true);
                webrtcCall.setVideoMuted(true);
                callEventListener.reinviteWithVideoCallback();
            }

            localSDP = null;

            webrtcCall.createAnswer(videoMuted, remoteSDP, hold);
        }

        /**
         * Returns the combined hold state, not just the remote one. Example: with remote SDP not
         * on hold but localHold true, it reports HOLD, runs checkForTransfer and returns true.
         */
        private boolean checkForHold(String remoteSDP)
        {
            remoteHold = SdpUtils.sdpIsHold(remoteSDP);
            boolean hold = remoteHold || localHold;
            if (hold)
            {
                callEventListener.callProgress(CallState.HOLD);
                sipCall.checkForTransfer();
            }
            else
            {
                callEventListener.callProgress(CallState.CONNECTED);
            }
            return hold;
        }

        /**
         * Hold is evaluated before the session lookup, so the app gets HOLD or CONNECTED even when
         * the media was already terminated.
         */
        @Override
        public void onCallAnswered(String remoteSDP)
        {
            Log.d(TAG, "onCallAnswered");
            checkForHold(remoteSDP);

            ACWebRTCCall webrtcCall = getWebRTCCall();
            if (webrtcCall == null)
            {
                Log.d(TAG, "webrtcCall is null, probably terminated, not handlinh this any further");
                return;
            }

            // Video is redisplayed only after the answer SDP is applied to the session.
            webrtcCall.setRemoteSDPOnAnswer(remoteSDP);
            if (videoEnabled)
            {
                reShowVideo(webrtcCall);
            }
        }

        /**
         * Builds a new media session for the replacing dialog with the current video flag and
         * stores it under dialogID. If the remote SDP adds video, it upgrades that session to
         * muted video, then answers and redisplays video when enabled.
         */
        @Override
        public void onCallReplaced(String remoteSDP, int dialogID)
        {
            boolean hold = checkForHold(remoteSDP);
            Log.d(TAG, "onCallReplaced: hold " + hold);
            timeout = 500;
            boolean newVideoEnabled = SdpUtils.sdpHasVideo(remoteSDP);
            Log.d(TAG, "newVideoEnabled: " + newVideoEnabled);
            Log.d(TAG, "videoEnabled: " + videoEnabled);

            ACWebRTCCall webrtcCall = ACWebRTCManager.getInstance().initCall(videoEnabled, webRTCCallEventListener);

            putInWebRTCCallHashMap(dialogID, webrtcCall);

            if (!videoEnabled && newVideoEnabled)
            {
                videoEnabled = true;
                videoMuted = true;
                webrtcCall.setVideoEnabled(true);
                webrtcCall.setVideoMuted(true);
                callEventListener.reinviteWithVideoCallback();
            }

            localSDP = null;

            webrtcCall.createAnswer(videoMuted, remoteSDP, hold);
            if (videoEnabled)
            {
                Log.d(TAG, "onCallReplaced: show video");
                reShowVideo(webrtcCall);
            }
        }

        /**
         * Goes through hold(), so the same already-held checks apply.
         */
        @Override
        public void onTransferHold(boolean hold)
        {
            ACCall.this.hold(hold);
        }
    }

    public boolean hasVideo()
    {
        return videoEnabled;
    }

    public RemoteContact getRemoteNumber()
    {
        if (sipCall == null)
        {
            Log.d(TAG, "Sipcall is null: no remoteNumber");
            return null;
        }
        return sipCall.getRemoteNumber();
    }

    public void setRemoteNumber(RemoteContact remoteNumber)
    {
    }

    /**
     * Only affects media sessions created afterwards and the value sent in call() or answer().
     */
    public void setWithVideo(boolean withVideo)
    {
        videoEnabled = withVideo;
    }

    /**
     * With no SDP in the INVITE, this forces video on and makes an offer (delayed offer).
     * Otherwise it answers the remote SDP, muting video when withVideo is false. Either way a
     * media session is created first if the active dialog has none.
     */
    public void answer(Hashtable<String, String> inviteHeaders, boolean withVideo)
    {
        Log.d(TAG, "Answer, withVideo:" + withVideo + " videoEnabled:" + videoEnabled);
        ACWebRTCCall webrtcCall = getWebRTCCall();
        isDelayedOffer = false;
        if (sipCall.getRemoteSDP() == null)
        {
            isDelayedOffer = true;
            Log.d(TAG, "Answer, delayed offer");
            videoEnabled = true;
            if (webrtcCall == null)
            {
                webrtcCall = ACWebRTCManager.getInstance().initCall(videoEnabled, webRTCCallEventListener);
                addWebRTCCall(webrtcCall);
            }
            else if(!videoEnabled)
            {
                webrtcCall.removeVideoTrack();
            }
            webrtcCall.createOffer(false);
        }
        else
        {
            Log.d(TAG, "Answer, standard");
            if (webrtcCall == null)
            {
                webrtcCall = ACWebRTCManager.getInstance().initCall(videoEnabled, webRTCCallEventListener);
                addWebRTCCall(webrtcCall);
            }
            videoMuted = !withVideo;
            webrtcCall.createAnswer(videoMuted, sipCall.getRemoteSDP(), false);
        }
        // Listeners and headers are attached before sipCall.answer, which receives the
        // videoEnabled value settled above. Then the audio session starts.
        sipCall.setiCallEventListener(callEventListener);
        sipCall.setRequestSDPListener(requestSDPListener);
        sipCall.setInviteHeaders(inviteHeaders);
        sipCall.answer(videoEnabled);
        audioStarted = true;
        WebRTCAudioManager.getInstance().startCall();
    }

    /**
     * Attaches the event listener so the resulting termination reaches this object and the app.
     */
    public void reject(Hashtable<String, String> inviteHeaders)
    {
        sipCall.setiCallEventListener(callEventListener);
        sipCall.setInviteHeaders(inviteHeaders);
        sipCall.reject();
    }

    public void redirect(RemoteContact remoteContact, Hashtable<String, String> inviteHeaders)
    {
        sipCall.setiCallEventListener(callEventListener);
        sipCall.setInviteHeaders(inviteHeaders);
        sipCall.redirect(remoteContact);
    }

    /**
     * Marks the call as incoming and attaches the event listener, so progress and termination
     * arrive before any answer.
     */
    public void prepareIncomingCall()
    {
        isOutgoing = false;
        sipCall.setiCallEventListener(callEventListener);
    }

    /**
     * Reports CALLING, then creates the media session and starts its offer. With no SIP call yet,
     * the session is stored under -1. The SIP call created afterwards asks requestSDPListener for
     * SDP, and that lookup moves the session onto the real dialog id.
     */
    public void call(RemoteContact remoteNumber) throws WebRTCException
    {
        Log.d(TAG, "Calling");
        isOutgoing = true;
        callEventListener.callProgress(CallState.CALLING);
        ACWebRTCCall webrtcCall = ACWebRTCManager.getInstance().initCall(videoEnabled, webRTCCallEventListener);
        addWebRTCCall(webrtcCall);
        webrtcCall.createOffer(false);
        sipCall = ACSipManager.getSipManager().call(remoteNumber, videoEnabled, requestSDPListener, callEventListener, inviteHeaders);
        audioStarted = true;
        WebRTCAudioManager.getInstance().startCall();
    }

    private Activity videoActivity;

    /**
     * True from the audio session that call() or answer() started until callTerminated stops it,
     * so a call that never started one (an incoming call that ends unanswered) stops none.
     */
    private boolean audioStarted = false;

    /**
     * Needs a SIP call. It creates a video media session if the active dialog has none. It keeps
     * the activity and a new Handler so reShowVideo can redisplay later sessions. new Handler()
     * uses the calling thread's Looper, so that thread needs one.
     */
    public void showVideo(Activity mainActivity) throws WebRTCException
    {
        Log.d(TAG, "showVideo Click");

        if (sipCall == null)
        {
            Log.d(TAG, "sipCall not set, not displaying video");
            return;
        }

        if (callEventListener == null)
        {
            Log.d(TAG, "callEventListener not set, not displaying video");
            return;
        }
        ACWebRTCCall webrtcCall = null;
        if (sipCall != null)
        {
            webrtcCall = getWebRTCCall();
        }
        if (webrtcCall == null)
        {
            webrtcCall = ACWebRTCManager.getInstance().initCall(true, webRTCCallEventListener);
            addWebRTCCall(webrtcCall);
        }
        videoUiHandler = new Handler();
        videoActivity = mainActivity;
        webrtcCall.showVideo(mainActivity, videoUiHandler);
    }

    /**
     * showVideo - local and remote SurfaceViewRenderer frames
     */
    public void showVideo(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) throws WebRTCException
    {
        // Sets no activity, so reShowVideo redisplays later sessions only if showVideo(Activity)
        // was called before.
        ACWebRTCCall webrtcCall = null;
        if (sipCall != null)
        {
            webrtcCall = getWebRTCCall();
        }
        if (webrtcCall == null)
        {
            webrtcCall = ACWebRTCManager.getInstance().initCall(true, webRTCCallEventListener);
            addWebRTCCall(webrtcCall);
        }
        videoUiHandler = new Handler();
        webrtcCall.showVideo(localView, remoteView, videoUiHandler);
    }

    /**
     * Null when no SIP call exists.
     */
    public String getCallID()
    {
        if (sipCall != null)
        {
            return sipCall.getCallId();
        }
        else
        {
            Log.d(TAG, "sipcall is null");

        }
        return null;
    }

    /**
     * Ends the SIP call if one exists and terminates every media session. Unlike the dialog form,
     * it has no network-change check.
     */
    public void terminateCall()
    {
        if (sipCall != null)
        {
            sipCall.terminateCall();
        }
        clearWebRTCCallHashMap();
    }

    /**
     * This and getCallStartTime need a SIP call.
     */
    public int getCallDuration()
    {
        return sipCall.getCallDuration();
    }

    public long getCallStartTime()
    {
        return sipCall.getCallStartTime();
    }

    /**
     * Flags the re-invite only when video was off, so the app callback fires once on the next
     * CONNECTED. It enables unmuted video, shortens the ICE wait and starts a new offer. Then it
     * calls sipCall.hold(false), the same SIP path hold() uses to renegotiate.
     */
    public void reinviteWithVideo()
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();

        if (!videoEnabled)
        {
            reinviteWithVideo = true;
        }
        videoEnabled = true;
        localSDP = null;
        webrtcCall.setVideoEnabled(true);
        webrtcCall.setVideoMuted(false);
        videoMuted = false;
        timeout = 500;
        webrtcCall.createOffer(false);
        if (sipCall != null)
        {
            sipCall.hold(false);
        }
    }

    /**
     * localHold is stored before the checks, so a refused request still changes it. Example: with
     * remote hold on, hold(true) returns false but sets localHold. A later hold(false) then
     * passes, because oldLocalHold is true, and renegotiates.
     */
    public boolean hold(boolean hold)
    {
        boolean oldLocalHold = localHold;
        localHold = hold;

        if (hold && (remoteHold || oldLocalHold))
        {
            Log.d(TAG, "Call is already on hold, cannot hold call");
            return false;
        }
        if (!hold && remoteHold && !oldLocalHold)
        {
            Log.d(TAG, "Call has been set on hold by remote, cannot unhold call");
            return false;
        }

        // Renegotiates media first, then the SIP side.
        ACWebRTCCall webrtcCall = getWebRTCCall();
        if (webrtcCall != null)
        {
            webrtcCall.createOffer(hold);
        }
        if (sipCall != null)
        {
            sipCall.hold(hold);
        }
        return true;
    }

    public boolean isOutgoing()
    {
        return isOutgoing;
    }

    public void setOutgoing(boolean outgoing)
    {
        isOutgoing = outgoing;
    }

    public ACCallStatistics getStats()
    {
        ACWebRTCCall webrtcCall = getWebRTCCall();
        if (webrtcCall == null)
        {
            return null;
        }
        return webrtcCall.getStats();
    }

    public RemoteContact getRedirectContact()
    {
        return sipCall.getRedirectContact();
    }

    public void transferCall(RemoteContact destinationAddress)
    {
        sipCall.transferCall(destinationAddress);
    }

    /**
     * If the target is already held, the transfer happens at once. Otherwise a one-shot listener
     * is installed and the target is put on hold. The transfer runs on the target's next HOLD
     * progress, after which the listener removes itself.
     */
    public void transferCall(final ACCall transferToACCall)
    {
        Log.d(TAG, "transferCall");

        if (transferToACCall.isLocalHold() || transferToACCall.isRemoteHold())
        {
            sipCall.transferCall(transferToACCall.sipCall);
        }
        else
        {
            Log.d(TAG, "transferCall hold");
            transferToACCall.setHoldCompleteListener(new IHoldCompleteListener()
            {
                @Override
                public void holdComplete(boolean success)
                {
                    Log.d(TAG, "holdComplete");

                    sipCall.transferCall(transferToACCall.sipCall);
                    transferToACCall.setHoldCompleteListener(null);
                }
            });
            transferToACCall.hold(true);
        }
    }

    /**
     * Keys the session by the SIP call's active dialog id, or -1 when no SIP call exists yet. An
     * existing entry under that key is replaced.
     */
    private void addWebRTCCall(ACWebRTCCall webrtcCall)
    {
        int dialogID = -1;
        if (sipCall != null)
        {
            dialogID = sipCall.getActiveDialogID();
        }
        Log.d(TAG, "Adding Webrtcall for dialog id:" + dialogID);
        if (webRTCCallHashMap.containsKey(dialogID))
        {
            Log.d(TAG, "Replacing webrtcall???");
        }
        else
        {
            Log.d(TAG, "New webrtcall");
        }
        putInWebRTCCallHashMap(dialogID, webrtcCall);
    }

    private void removeWebRTCCall(int dialogID)
    {
        Log.d(TAG, "Removing webrtcall for dialog id:" + dialogID);
        if (!webRTCCallHashMap.containsKey(dialogID))
        {
            Log.d(TAG, "Webrtcall does not exist???");
        }
        else
        {
            removeFromWebRTCCallHashMap(dialogID);
            Log.d(TAG, "Removed webrtcall");
        }
    }

    /**
     * Null without a SIP call; otherwise looks up the active dialog.
     */
    private ACWebRTCCall getWebRTCCall()
    {
        if (sipCall == null)
        {
            Log.d(TAG, "Getting Webrtcall: sipcall is null");
            return null;
        }
        return getWebRTCCall(sipCall.getActiveDialog().getId());
    }

    /**
     * Example: dialog 7 has no entry but -1 does. That session is removed from -1 and stored under
     * 7, which also stamps it with dialog id 7.
     */
    private ACWebRTCCall getWebRTCCall(int dialogID)
    {
        Log.d(TAG, "Getting Webrtcall for dialog id:" + dialogID);
        ACWebRTCCall tmpCall = getFromWebRTCCallHashMap(dialogID);
        if (tmpCall == null)
        {
            // fall back to a call not yet bound to a dialog and bind it to this one
            Log.d(TAG, "Call does not exist for this dialog id");
            tmpCall = getFromWebRTCCallHashMap(-1);
            if (tmpCall != null)
            {
                Log.d(TAG, "Call found on -1");
                removeFromWebRTCCallHashMap(-1);
                putInWebRTCCallHashMap(dialogID, tmpCall);
            }
        }
        return tmpCall;
    }

    /**
     * Waits while a clear is running. Stamps the dialog id on the session so its getDialogID
     * matches its key.
     */
    private void putInWebRTCCallHashMap(int dialogID, ACWebRTCCall call)
    {
        while (clearingWebRtclist)
        {

        }
        if (call == null)
        {
            Log.d("WEBRTCDialog", "putInWebRTCCallHashMap webRTCCall null!!!");
        }
        Log.d("WEBRTCDialog", "putInWebRTCCallHashMap: " + dialogID);
        call.setDialogId(dialogID);
        webRTCCallHashMap.put(dialogID, call);
    }

    private void removeFromWebRTCCallHashMap(int dialogID)
    {
        while (clearingWebRtclist)
        {

        }
        Log.d("WEBRTCDialog", "removeFromWebRTCCallHashMap: " + dialogID);
        ACWebRTCCall webRTCCall = webRTCCallHashMap.remove(dialogID);
        if (webRTCCall == null)
        {
            Log.d("WEBRTCDialog", "removeFromWebRTCCallHashMap webRTCCall null!!!");
        }
    }

    private ACWebRTCCall getFromWebRTCCallHashMap(int dialogID)
    {
        while (clearingWebRtclist)
        {

        }
        Log.d("WEBRTCDialog", "getFromWebRTCCallHashMap: " + dialogID);
        ACWebRTCCall webRTCCall = webRTCCallHashMap.get(dialogID);
        if (webRTCCall == null)
        {
            Log.d("WEBRTCDialog", "getFromWebRTCCallHashMap webRTCCall null!!!");
        }
        return webRTCCall;
    }

    /**
     * Terminates and removes one dialog's session. Nothing happens when the dialog has none.
     */
    private void clearWebRTCCall(int dialogID)
    {
        Log.d("WEBRTCDialog", "clearWebRTCCall: " + dialogID);
        ACWebRTCCall acWebRTCCall = getFromWebRTCCallHashMap(dialogID);
        if (acWebRTCCall != null)
        {
            Log.d("WEBRTCDialog", "clearing: " + dialogID);
            acWebRTCCall.terminateCall();
            removeFromWebRTCCallHashMap(dialogID);
        }
    }

    /**
     * synchronized keeps two clears from interleaving. The flag makes the map helpers wait while
     * each session is terminated and the map is emptied.
     */
    private synchronized void clearWebRTCCallHashMap()
    {
        while (clearingWebRtclist)
        {

        }
        clearingWebRtclist = true;
        Log.d("WEBRTCDialog", "clearWebRTCCallHashMap: size " + webRTCCallHashMap.size());

        Iterator it = webRTCCallHashMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();
            Log.d("WEBRTCDialog", "Terminating webrtcall for dialogID: " + pair.getKey());
            ACWebRTCCall acWebRTCCall = (ACWebRTCCall) pair.getValue();
            acWebRTCCall.terminateCall();
        }
        webRTCCallHashMap.clear();
        clearingWebRtclist = false;
    }

    /**
     * Created by showVideo and nulled by dispose. reShowVideo posts display work to it.
     */
    private Handler videoUiHandler;

    /**
     * Acts only when video is enabled and showVideo(Activity) supplied an activity and handler.
     * The display runs on the handler's thread, and a WebRTCException is only logged.
     */
    private void reShowVideo(final ACWebRTCCall webrtcCall)
    {
        Log.d(TAG, "reShowVideo: " + webrtcCall.getDialogID() + ", " + videoEnabled);
        if (videoEnabled)
        {
            Log.d(TAG, "videoActivity null: " + (videoActivity == null));
            if (videoActivity != null)
            {
                if (videoUiHandler == null)
                {
                    return;
                }
                videoUiHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            webrtcCall.showVideo(videoActivity, videoUiHandler);
                        }
                        catch (WebRTCException e)
                        {
                            Log.d(TAG, "showVideo error", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops the activity and handler so no later redisplay happens. The SIP call and media are
     * left running.
     */
    public void dispose()
    {
        Log.d(TAG, "dispose ACCall");
        videoUiHandler = null;
        videoActivity = null;
    }
}

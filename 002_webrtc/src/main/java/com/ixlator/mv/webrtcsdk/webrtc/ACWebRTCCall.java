/*
 * Wraps one WebRTC peer connection carrying local audio and, optionally, camera video. It creates
 * the local tracks, produces offers and answers, follows ICE state, routes local and remote frames
 * to SurfaceViewRenderers, polls statistics and tears everything down. Most public methods submit
 * a private Internal counterpart to a shared ScheduledExecutorService and block on the Future, so
 * peer-connection work runs on that executor while the caller waits. initCall must run first
 * because it stores the static factory, executor and RTC configuration and creates the peer
 * connection; showVideo then binds renderers and starts capture, and terminateCall releases
 * everything once per instance. The factory, executor, UI handler, local renderer, camera count
 * and camera open and close times are static and shared by every instance, and webRTCCount decides
 * when the shared renderers are released.
 */
package com.ixlator.mv.webrtcsdk.webrtc;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ixlator.mv.webrtcsdk.R;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.session.ACCallStatistics;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.DTMF;
import com.ixlator.mv.webrtcsdk.session.ui.PercentFrameLayout;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.VideoConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;
import com.ixlator.mv.webrtcsdk.webrtc.listeners.WebRTCCallEventListener;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The ACWebRTCCall instance represents single WebRTC call
 */
public class ACWebRTCCall {
    private static final String TAG = "ACWebRTCCall";
    /**
     * Track ids passed to the factory when the local video and audio tracks are created.
     */
    private static final String VIDEO_TRACK_ID = "1";
    private static final String AUDIO_TRACK_ID = "2";
    /**
     * Key prefixes that retrieveStats matches with startsWith against the stats map keys to pick
     * out the inbound and outbound audio RTP entries.
     */
    private static final String RTP_INBOUND_STATS = "RTCInboundRTPAudioStream";
    private static final String RTP_OUTBOUND_STATS = "RTCOutboundRTPAudioStream";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    /**
     * Created in initCallInternal and set to null in terminateCallInternal; the stats thread and
     * several callbacks take a null value to mean the call is closed.
     */
    private PeerConnection peerConnection;

    /**
     * Made by createCapturer, started in startCapture, and stopped, disposed and nulled in
     * stopVideoCapturer.
     */
    private CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Layout and capture settings. Only the public constructor fills this from ACConfiguration, so
     * an instance made through the private constructor keeps null here.
     */
    private VideoConfiguration config = null;

    /**
     * Both local tracks start disabled. Audio is enabled from onAddTrack; video is enabled in
     * startCapture, addRemoteVideoTrack or muteVideoInternal.
     */
    private AudioTrack localAudioTrack = null;
    private VideoTrack localVideoTrack = null;
    private VideoTrack remoteVideoTrack = null;
    private SurfaceViewRenderer remoteRender;
    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;

    /**
     * videoEnabled decides whether a camera track is created and whether offers ask for video.
     * videoMuted and audioMuted keep the user's mute choices so they can be applied when the
     * tracks are enabled later.
     */
    private boolean videoEnabled = false;
    private boolean videoMuted;
    private boolean audioMuted;
    /**
     * Set once by terminateCall; it blocks a second teardown and stops the ICE callbacks from
     * reporting further.
     */
    private boolean terminated = false;
    private MediaStream mediaStream;
    private EglBase rootEglBase;
    private String remoteSDP;
    /**
     * localSDP is read back from the peer connection's current local description after each
     * gathered ICE candidate. createdLocalSDP keeps the description exactly as createOffer or
     * createAnswer produced it.
     */
    private String localSDP = null;
    private String createdLocalSDP = null;
    private int dialogId;
    /**
     * Incremented by both constructors and decremented once in terminateCall; at zero,
     * terminateCallInternal releases the shared renderers and UI handler.
     */
    private static int webRTCCount = 0; // Count instances of WebRTC calls
    /**
     * Static, so every instance shares them; each initCall overwrites them.
     */
    private static PeerConnectionFactory factory;
    private static ScheduledExecutorService executor;
    /**
     * When true, an ICE FAILED state is reported as mediaFailed instead of callFailed. It is set
     * through setHandleBrokenConnection.
     */
    private static boolean handleBrokenConnection;
    /**
     * These proxies stay attached to their tracks while the renderer behind them is swapped or
     * cleared.
     */
    private final ProxyVideoSink localSink = new ProxyVideoSink();
    private final ProxyVideoSink remoteSink = new ProxyVideoSink();
    private WebRTCCallEventListener webRTCCallEventListener;
    private ACSDPObserver sdpObserver = new ACSDPObserver();
    /**
     * Last state reported by onIceConnectionChange; terminateCall reads it to choose the teardown
     * path.
     */
    private PeerConnection.IceConnectionState iceConnectionState;

    private static PeerConnection.RTCConfiguration rtcConfiguration;
    /**
     * Tells whether the active camera faces the front; it drives mirroring of the local preview.
     */
    private boolean frontCamera = true;
    /**
     * Replaced by a new object in each retrieveStats and filled in by the stats callback.
     */
    private ACCallStatistics stats = new ACCallStatistics();

    /**
     * Static, so a later call's showVideo replaces the handler and local renderer for every
     * instance; they are cleared only when the last call ends.
     */
    private static Handler uiHandler;

    private static SurfaceViewRenderer localRender;
    /**
     * Device count from the camera enumerator; switchCameraInternal needs at least two.
     */
    private static int numberOfCameras;
    // Times of the last camera opening and closing, used to space out camera restarts
    private static long captureStartTime;
    private static long captureEndTime;
    /**
     * Minimum spacing in milliseconds between a camera event and the next camera open or close,
     * used by the waits in initCallInternal, createCapturer and stopVideoCapturer.
     */
    private static final long WAITING_TIME = 3000;

    /**
     * Forwards frames to a replaceable target, so renderers can be swapped or detached without
     * touching the track. onFrame and setTarget lock the same monitor, so once setTarget returns
     * the old target receives no further frames.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // With no target the frame is dropped, as happens before showVideo or after
            // stopVideoInternal clears it.
            if (target == null) {
                Log.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * The flag delivered with the switch result is the new front-facing state. It overwrites the
     * value flipped in switchCameraInternal and is passed on to the listener.
     */
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
        @Override
        public void onCameraSwitchDone(boolean b) {
            Log.d(TAG, "onCameraSwitchDone, frontCamera: " + b);
            frontCamera = b;
            if (webRTCCallEventListener != null) {
                webRTCCallEventListener.cameraSwitched(b);
            }
        }

        @Override
        public void onCameraSwitchError(String s) {
            // A failed switch leaves frontCamera as switchCameraInternal flipped it.
            Log.d(TAG, "onCameraSwitchError: " + s);
        }
    };

    /**
     * Only counts the instance; config and the listener stay null.
     */
    private ACWebRTCCall() {
        webRTCCount++;
    }

    /**
     * Takes the video configuration from the global ACConfiguration. initCall must still run
     * before the other methods, because the executor and peer connection are set there.
     */
    public ACWebRTCCall(WebRTCCallEventListener webRTCCallEventListener) {
        webRTCCount++;
        this.config = ACConfiguration.getConfiguration().getVideoConfiguration();
        this.webRTCCallEventListener = webRTCCallEventListener;
    }

    public String getCreatedLocalSDP() {
        return createdLocalSDP;
    }

    public String getLocalSDP() {
        return localSDP;
    }

    /**
     * Stores the answer SDP and applies it on the executor. The caller is blocked until
     * setRemoteDescription has been issued, not until it completes; the outcome arrives later in
     * ACSDPObserver. Exceptions from the task are caught here and not passed on.
     */
    public void setRemoteSDPOnAnswer(String remoteSDP) {
        Log.d(TAG, "begin of setRemoteSDPOnAnswer");
        this.remoteSDP = remoteSDP;
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setRemoteSDPOnAnswerInternal();
                Log.d(TAG, "end of setRemoteSDPOnAnswerInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of setRemoteSDPOnAnswer");
    }

    /**
     * Reads the remoteSDP field, which was stored just before the task was submitted.
     */
    private void setRemoteSDPOnAnswerInternal() {
        SessionDescription sdpDesc = new SessionDescription(SessionDescription.Type.ANSWER, remoteSDP);
        Log.d(TAG, "setRemoteDescription for answered call");
        peerConnection.setRemoteDescription(this.sdpObserver, sdpDesc);
    }

    /**
     * hold goes into createMediaConstraits, so a held offer asks to receive neither audio nor
     * video.
     */
    public void createOffer(final boolean hold) {
        Log.d(TAG, "begin of createOffer");
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createOfferInternal(hold);
                Log.d(TAG, "end of createOfferInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of createOffer");
    }

    private void createOfferInternal(boolean hold) {
        Log.d(TAG, "Creating offer internal: hold =" + hold + " video= " + videoEnabled + " videomuted: " + videoMuted);

        // Clearing localSDP makes getLocalSDP return null until a candidate callback reads the new
        // local description back.
        localSDP = null;
        MediaConstraints sdpMediaConstraints = createMediaConstraits(hold);
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        // The created offer goes to ACSDPObserver.onCreateSuccess, which sets it as the local
        // description.
        peerConnection.createOffer(this.sdpObserver, sdpMediaConstraints);
    }

    /**
     * Uses the same blocking pattern as createOffer, but the offer requests an ICE restart so that
     * fresh candidates are gathered on the changed network.
     */
    public void createOfferForNetworkChange(final boolean hold) {
        Log.d(TAG, "begin of createOfferForNetworkChange");
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createOfferForNetworkChangeInternal(hold);
                Log.d(TAG, "end of createOfferForNetworkChangeInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of createOfferForNetworkChange");
    }

    private void createOfferForNetworkChangeInternal(boolean hold) {
        Log.d(TAG, "createOfferForNetworkChange2 offer internal: hold =" + hold + " videoEnabled= " + videoEnabled + "videoMuted: " + videoMuted);

        localSDP = null;
        MediaConstraints sdpMediaConstraints = createMediaConstraits(hold);
        // IceRestart=true makes the offer carry new ICE credentials, which restarts candidate
        // gathering and connectivity checks.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));

        peerConnection.createOffer(this.sdpObserver, sdpMediaConstraints);
    }

    /**
     * Adds the camera track to the peer connection under the stream label ACStream, and returns
     * early when a local track already exists. An addTrack error is logged and not rethrown, which
     * leaves localVideoTrack set even though it is not sent.
     */
    private void addVideoTrack() {
        if (localVideoTrack != null) {
            Log.d(TAG, "local video track is not null");
            return;
        }
        List<String> mediaStreamLabels = Collections.singletonList("ACStream");

        createLocalVideoTrack();
        Log.d(TAG, "mediaStream.addTrack");
        try {
            peerConnection.addTrack(localVideoTrack, mediaStreamLabels);
        } catch (Throwable e) {
            Log.d(TAG, "mediaStream.addTrack error " + e.getMessage());
        }
    }
    public void createAnswer(final boolean videoMuted, final String remoteSDP, final boolean hold) {
        Log.d(TAG, "begin of createAnswer: " + videoMuted);
        // Stored on the calling thread before the task runs, so addRemoteVideoTrack and
        // startCapture apply it.
        this.videoMuted = videoMuted;
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // When video is on, the camera track is added before the answer is created so that
                // it is part of the negotiated media.
                if (videoEnabled) {
                    addVideoTrack();
                }
                createAnswerInternal(remoteSDP, hold);
                Log.d(TAG, "end of createAnswerInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of createAnswer");
    }

    /**
     * Sets the remote offer and requests the answer straight away, without waiting for
     * onSetSuccess. Both results go to ACSDPObserver, whose onCreateSuccess applies the answer as
     * the local description.
     */
    public void createAnswerInternal(final String remoteSDP, boolean hold) {
        localSDP = null;
        MediaConstraints sdpMediaConstraints = createMediaConstraits(hold);
        SessionDescription sdpDesc = new SessionDescription(SessionDescription.Type.OFFER, remoteSDP);
        Log.d(TAG, "setRemoteDescription for answer");
        peerConnection.setRemoteDescription(this.sdpObserver, sdpDesc);
        peerConnection.createAnswer(this.sdpObserver, sdpMediaConstraints);
    }

    /**
     * Builds the receive constraints from hold and videoEnabled as true or false strings. For
     * example, hold=false with video on gives OfferToReceiveAudio=true and
     * OfferToReceiveVideo=true, while hold=true gives false for both whatever videoEnabled is.
     */
    private MediaConstraints createMediaConstraits(boolean hold) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "" + !hold));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "" + (videoEnabled && !hold)));
        return sdpMediaConstraints;
    }


    /**
     * Writes the connected-state local preview position into config, which the half-screen branch
     * of updateVideoView uses. Does nothing when config is null, and takes effect at the next
     * layout update.
     */
    public void setLocaLRenderPosition(int x, int y) {
        if (config != null) {
            config.LOCAL_X_CONNECTED = x;
            config.LOCAL_Y_CONNECTED = y;
        }
    }

    /**
     * Runs sendDTMFInternal on the executor and waits for it; the DTMF sender plays the tones
     * afterwards.
     */
    public void sendDTMF(final DTMF dtmf) {
        Log.d(TAG, "begin of sendDTMF");
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendDTMFInternal(dtmf);
                Log.d(TAG, "end of sendDTMF");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of sendDTMF");
    }

    /**
     * Walks the senders in order and inserts the whole DTMF string into the first one whose
     * DtmfSender can insert, using the duration and gap from the global DTMF options, then stops.
     * Senders without a DtmfSender are logged and skipped; if none can insert, nothing is sent.
     */
    public void sendDTMFInternal(DTMF dtmf) {
        List<RtpSender> senders = peerConnection.getSenders();
        for (RtpSender sender : senders) {
            DtmfSender dtmfSender = sender.dtmf();
            if (dtmfSender != null) {
                if (dtmfSender.canInsertDtmf()) {
                    Log.d(TAG, "Sending DTMF: " + dtmf.getDTMFString());
                    dtmfSender.insertDtmf(dtmf.getDTMFString(), ACConfiguration.getConfiguration().getDtmfOptions().duration, ACConfiguration.getConfiguration().getDtmfOptions().intervalGap);
                    return;
                }
            } else {
                Log.d(TAG, "No dtmf sender");
            }

        }
    }

    public void muteAudio(final boolean mute) {
        Log.d(TAG, "begin of muteAudio");
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                muteAudioInternal(mute);
                Log.d(TAG, "end of muteAudioInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of muteAudio");

    }

    /**
     * audioMuted is kept even when no track exists, so onAddTrack can apply it when it enables the
     * audio track.
     */
    private void muteAudioInternal(boolean mute) {
        audioMuted = mute;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    public void muteVideo(final boolean mute) {
        Log.d(TAG, "begin of muteVideo");
        // Set on the calling thread at once, before the executor applies it to the track.
        videoMuted = mute;

        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                muteVideoInternal(mute);
                Log.d(TAG, "end of muteVideoInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of muteVideo");

    }

    /**
     * With no local track only the flag changes, and startCapture or addRemoteVideoTrack applies
     * it later. The layout refresh is posted to the UI handler.
     */
    private void muteVideoInternal(boolean mute) {
        if (localVideoTrack != null) {
            Log.d(TAG, "Setting local video track to: " + mute);
            localVideoTrack.setEnabled(!mute);
            updateVideoView();
        }
    }

    /**
     * Detaches rendering but leaves the camera running; stopVideoCapturer stops it during
     * teardown.
     */
    public void stopVideo() {
        Log.d(TAG, "begin of stopVideo");

        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                stopVideoInternal();
                Log.d(TAG, "end of stopVideoInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of stopVideo");
    }

    /**
     * Disables the local track, removes both proxy sinks from their tracks and clears their
     * targets, so any frame still arriving is dropped by the proxy. This is also the first step of
     * terminateCallInternal.
     */
    private void stopVideoInternal() {
        Log.d(TAG, "stopVideoInternal");

        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(false);
        }
        if (localSink != null) {
            if (localVideoTrack != null) {
                localVideoTrack.removeSink(localSink);
            }
            localSink.setTarget(null);
        }

        if (remoteSink != null) {
            if (remoteVideoTrack != null) {
                remoteVideoTrack.removeSink(remoteSink);
            }
            remoteSink.setTarget(null);
        }
    }


    /**
     * Reports the local track's enabled flag. That flag stays false until onAddTrack enables it,
     * so this returns false before remote media arrives even when audio is not muted.
     */
    public boolean isAudioEnabled() {
        if (localAudioTrack != null) {

            return localAudioTrack.enabled();
        }

        return false;
    }

    /**
     * False with no local track, and also while the track is still disabled before startCapture or
     * addRemoteVideoTrack enables it.
     */
    public boolean isVideoEnabled() {
        if (localVideoTrack != null) {
            return localVideoTrack.enabled();
        }

        return false;
    }

    /**
     * Clears videoEnabled, so later offers stop asking for video, then removes the sender that
     * carries the local video track. localVideoTrack itself is kept, so a later addVideoTrack
     * returns early.
     */
    public void removeVideoTrack() {
        setVideoEnabled(false);

        if (localVideoTrack == null) {
            Log.d(TAG, "local video track is null");
            return;
        }

        // the track was added to the peer connection, not to mediaStream
        for (RtpSender sender : peerConnection.getSenders()) {
            // Compares by identity against the track object that this call created.
            if (sender.track() == localVideoTrack) {
                peerConnection.removeTrack(sender);
            }
        }
    }

    /**
     * One observer shared by every create and set operation on this call's peer connection; only a
     * created description leads to further action.
     */
    class ACSDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            Log.d(TAG, "onCreateSuccess");
            Log.d(TAG, "sessionDescription: " + sessionDescription.description);

            Log.d(TAG, "setLocalDescription");
            // A description can arrive after terminateCallInternal has nulled the peer connection;
            // it is then dropped.
            if (peerConnection == null) {
                Log.d(TAG, "Webrtc call is closed already");
                return;
            }
            // Passes itself as the observer for the set, so the outcome arrives in onSetSuccess or
            // onSetFailure below.
            peerConnection.setLocalDescription(this, sessionDescription);
            createdLocalSDP = sessionDescription.description;
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess");
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "onCreateFailure: " + error);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "onSetFailure: " + s);
        }
    }

    /**
     * Receives peer-connection events on WebRTC's threads; work that reads the local description
     * is handed to the executor.
     */
    class PCObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange: " + signalingState);
            if (signalingState == PeerConnection.SignalingState.STABLE) {
            }
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            // Stored first so that terminateCall can choose the media-failed teardown.
            ACWebRTCCall.this.iceConnectionState = iceConnectionState;
            Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);
            Log.d(TAG, "ID: " + dialogId);
            // On CONNECTED the local description is logged from the executor, and the layout
            // switches to the connected arrangement when video is on and a UI handler exists.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "local sdp: " + peerConnection.getLocalDescription().description);
                    }
                });
                if (videoEnabled) {
                    if (uiHandler != null) {
                        Log.d(TAG, "updating video view ");
                        updateVideoView();
                    } else {
                        Log.d(TAG, "uiHandler null!!!");
                    }
                }
            } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED && webRTCCallEventListener != null) {
                if (! handleBrokenConnection) {
                    webRTCCallEventListener.callFailed(dialogId);
                } else {
                    webRTCCallEventListener.mediaFailed();
                }
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange:" + iceGatheringState);
            // Completion is reported only while the call has not been terminated.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                if (terminated) {
                    Log.d(TAG, "connection was closed already");
                    return;
                }
                if (webRTCCallEventListener != null) {
                    webRTCCallEventListener.onIceGatheringComlete();
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.d(TAG, "onIceCandidate");
            Log.d(TAG, "onIceCandidate sdp:" + iceCandidate.sdp);
            Log.d(TAG, "onIceCandidate serverUrl:" + iceCandidate.serverUrl);
            if (terminated) {
                Log.d(TAG, "connection was closed already");
                return;
            }
            // Reads the whole local description back on the executor after each candidate, so
            // localSDP picks up candidates as they are gathered.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    localSDP = peerConnection.getLocalDescription().description;
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Log.d(TAG, "onIceCandidatesRemoved");
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "onAddStream");
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, "onRemoveStream");
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d(TAG, "onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
            Log.d(TAG, "onAddTrack id: " + rtpReceiver.track().id());
            Log.d(TAG, "onAddTrack kind: " + rtpReceiver.track().kind());
            Log.d(TAG, "onAddTrack state: " + rtpReceiver.track().state());
            // Only video tracks that come with stream info reach the renderer, and only the first
            // stream is used; an empty array or any other failure there is caught and logged.
            if (mediaStreams != null) {
                if (rtpReceiver.track().kind().toLowerCase().equals("video")) {
                    Log.d(TAG, "mediaStreams.length: " + mediaStreams.length);
                    try {
                        addRemoteVideoTrack(mediaStreams[0]);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e);
                    }

                }
            }
            // The local audio track is created disabled in initCallInternal. It is enabled only
            // here, when any remote track arrives, audio or video, unless the user muted it.
            localAudioTrack.setEnabled(!audioMuted);
        }
    }

    private Object syncAddTrack = new Object();

    /**
     * Skips when an enabled remote track is already held. A disposed or null track can throw from
     * enabled(); that is caught, so the new track is still added. The rest runs on the executor.
     */
    private void addRemoteVideoTrack(final MediaStream mediaStream) {
        try {
            if (remoteVideoTrack != null && remoteVideoTrack.enabled()) {
                Log.d(TAG, "Video track is already added");
                return;
            }
        } catch (Throwable t) {
            Log.d("aaa", "ERROR: " + " " + t);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {


                // With exactly one video track, it becomes remoteVideoTrack, is sent to
                // remoteRender through remoteSink, and the local camera track is enabled only if
                // video is enabled and not muted. Any other count disables the local camera track.
                if (mediaStream.videoTracks.size() == 1) {
                    Log.d(TAG, "adding remote renderer2");
                    Log.d(TAG, "videoEnabled: " + videoEnabled + ", videoMute: " + videoMuted);

                    remoteVideoTrack = mediaStream.videoTracks.get(0);
                    Log.d(TAG, "adding remote renderer3: " + remoteVideoTrack.id());
                    remoteVideoTrack.setEnabled(true);

                    remoteSink.setTarget(remoteRender);
                    remoteVideoTrack.addSink(remoteSink);

                    if (localVideoTrack != null) {
                        localVideoTrack.setEnabled(videoEnabled && !videoMuted);
                    }

                    // remoteVideoTrack is now set, so updateVideoView picks the split, connected
                    // layout.
                    updateVideoView();
                } else {
                    if (localVideoTrack != null) {
                        localVideoTrack.setEnabled(false);
                    }
                }
            }
        });

    }

    /**
     * Must run before any other method. It stores the factory, executor and RTC configuration in
     * static fields shared by every call and creates the peer connection. It runs on the calling
     * thread, not the executor, and may sleep for up to WAITING_TIME.
     */
    public void initCall(PeerConnectionFactory pcFactory, EglBase root, ScheduledExecutorService callExecutor, PeerConnection.RTCConfiguration pRtcConfiguration, boolean withVideo) {
        Log.d(TAG, "initCall");
        executor = callExecutor;
        rtcConfiguration = pRtcConfiguration;
        factory = pcFactory;

        videoEnabled = withVideo;
        rootEglBase = root;
        initCallInternal();
    }

    private void initCallInternal() {
        Log.d(TAG, "initCallInternal");
        MediaConstraints audioConstraints = new MediaConstraints();

        Log.d(TAG, "factory: " + factory);
        if (audioSource != null) {
            Log.d(TAG, "audioSource not null");
        }

        // Waits until WAITING_TIME has passed since the camera last closed. For example, a camera
        // closed 1200 ms ago gives 3000 - 1200 = 1800 ms of sleep. If the camera has never closed,
        // captureEndTime is 0, the result is negative and there is no wait.
        long waitTime = WAITING_TIME - (System.currentTimeMillis() - captureEndTime);
        Log.d(TAG, "createAudioSource waitTime: " + waitTime);
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioSource = factory.createAudioSource(audioConstraints);
        Log.d(TAG, "Audio source created");

        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        Log.d(TAG, "Audio track created");
        localAudioTrack.setEnabled(false);

        MediaConstraints mediaConstraints = new MediaConstraints();
        // The PCObserver created here receives every ICE and track event for this call.
        peerConnection = factory.createPeerConnection(rtcConfiguration, mediaConstraints, new PCObserver());
        Log.d(TAG, "Peer connection created");

        // Started only after the peer connection exists, because the stats thread loops only while
        // peerConnection is non-null.
        retrieveStats();

        List<String> mediaStreamLabels = Collections.singletonList("ACStream");

        // The video track, when present, is added before audio; both share the stream label
        // ACStream.
        if (videoEnabled) {
            createLocalVideoTrack();
            peerConnection.addTrack(localVideoTrack, mediaStreamLabels);
        }

        peerConnection.addTrack(localAudioTrack, mediaStreamLabels);
        Log.d(TAG, "Peer stream created");

    }


    /**
     * Returns the current statistics object. retrieveStats replaces it at each call setup, so a
     * reference taken before initCall stops updating.
     */
    public ACCallStatistics getStats() {
        return stats;
    }

    /**
     * Starts a background thread that, about once a second while the peer connection exists, asks
     * the executor to request a stats report. The callback merges every entry into fullStats and
     * parses the inbound and outbound audio RTP entries by reading each RTCStats string as JSON.
     */
    private void retrieveStats() {
        stats = new ACCallStatistics();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                while (peerConnection != null) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection == null) {
                                return;
                            }

                            peerConnection.getStats(new RTCStatsCollectorCallback() {
                                @Override
                                public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                                    try {
                                        Map<String, RTCStats> map = rtcStatsReport.getStatsMap();

                                        stats.fullStats.putAll(map);
                                        Iterator it = map.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry pair = (Map.Entry) it.next();
                                            if (pair.getKey() != null && pair.getKey().toString().startsWith(RTP_INBOUND_STATS)) {
                                                String jsonStr = pair.getValue().toString();
                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                                    stats.rtpInboundStats.packetsReceived = jsonObject.getInt("packetsReceived");
                                                    stats.rtpInboundStats.bytesReceived = jsonObject.getInt("bytesReceived");
                                                    stats.rtpInboundStats.packetsLost = jsonObject.getInt("packetsLost");

                                                    // The doubles pass through BigDecimal.valueOf before
                                                    // being narrowed to float.
                                                    stats.rtpInboundStats.jitter = BigDecimal.valueOf(jsonObject.getDouble("jitter")).floatValue();
                                                    stats.rtpInboundStats.fractionLost = BigDecimal.valueOf(jsonObject.getDouble("fractionLost")).floatValue();

                                                } catch (JSONException e) {
                                                    Log.d(TAG, "oops1: " + e);
                                                }

                                            }

                                            if (pair.getKey() != null && pair.getKey().toString().startsWith(RTP_OUTBOUND_STATS)) {
                                                String jsonStr = pair.getValue().toString();
                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                                    stats.rtpOutboundStats.packetsSent = jsonObject.getInt("packetsSent");
                                                    stats.rtpOutboundStats.bytesSent = jsonObject.getInt("bytesSent");

                                                } catch (JSONException e) {
                                                    Log.d(TAG, "oops2: " + e);
                                                }

                                            }

                                        }
                                    } catch (Throwable t) {
                                        Log.d(TAG, "oops: " + t.getMessage());
                                    }

                                }
                            });
                        }
                    });

                    try {
                        // Sets the polling period: one request is queued roughly every 1000 ms,
                        // plus the time taken to queue it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Binds the given renderers without layouts, so updateVideoView returns early unless an
     * earlier Activity-based call set layouts, and the caller positions the views. Throws when
     * video is disabled.
     */
    public void showVideo(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView,Handler handler) throws WebRTCException {
            if (! videoEnabled) {
                throw new WebRTCException(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED);
            }
            uiHandler = handler;
            remoteRender = remoteView;
            localRender = localView;
            updateRenderers();
            startCapture();
    }

    /**
     * Looks up both renderers and their PercentFrameLayouts by resource id in the activity's
     * views, then attaches the sinks and starts the camera.
     */
    public void showVideo(Activity activity, Handler handler) throws WebRTCException {
        Log.d(TAG, "Show video: " + videoEnabled);
        // without video no local track comes, and startCapture would wait for it forever
        if (! videoEnabled) {
            throw new WebRTCException(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED);
        }
        uiHandler = handler;

        remoteRenderLayout = activity.findViewById(R.id.remote_video_layout);
        remoteRender = activity.findViewById(R.id.remote_video_view);
        localRenderLayout = activity.findViewById(R.id.local_video_layout);
        localRender = activity.findViewById(R.id.local_video_view);
        updateRenderers();
        startCapture();
    }

    /**
     * Removes the local sink because startCapture adds it back. The remote sink is attached to
     * remoteRender only when a remote track exists and is enabled; with no remote track, enabled()
     * throws and the catch leaves the flag false.
     */
    private void updateRenderers() {
        if (localSink != null && localVideoTrack != null) {
            localVideoTrack.removeSink(localSink);
        }

        boolean remoteVideoTrackEnabled = false;
        try {
            remoteVideoTrackEnabled = remoteVideoTrack.enabled();
        } catch (Throwable t) {
            Log.d(TAG, "remoteVideoTrackEnabled error: " + t.getMessage());
        }
        if (remoteSink != null && remoteVideoTrack != null && remoteVideoTrackEnabled) {
            remoteSink.setTarget(remoteRender);
            remoteVideoTrack.addSink(remoteSink);
        }
    }

    /**
     * Points the local proxy at localRender, then polls every 50 ms until localVideoTrack exists
     * before adding the sink.
     */
    private void startCapture() {
        Log.d(TAG, "startCapture");
        localSink.setTarget(localRender);
        while (localVideoTrack == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        localVideoTrack.addSink(localSink);
        Log.d(TAG, "Renderer added");

        // Both renderers are initialized with the shared EGL context; a failure on either is
        // logged and the rest continues.
        try {
            localRender.init(rootEglBase.getEglBaseContext(), null);
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage());
        }
        try {
            remoteRender.init(rootEglBase.getEglBaseContext(), null);
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage());
        }
        localRender.setZOrderMediaOverlay(true);

        // The track was created disabled and now follows the video flags.
        localVideoTrack.setEnabled(videoEnabled && !videoMuted);

        // Capture size and frame rate come from config, which only the public constructor sets.
        videoCapturer.startCapture(config.cameraWidth, config.cameraHeight, config.cameraFrameRate);

        updateVideoView();
    }

    public void terminateCall() {
        terminateCall(CallTermination.TERMINATED_UNKNOWN);
    }

    public void terminateCall(CallTermination termination) {
        // With the ICE connection failed or disconnected the call may be ending from inside the
        // peer connection's own ICE callback: the peer connection is dropped without dispose, the
        // rest is released.
        if (iceConnectionState != null) {
            if(iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                Log.d(TAG, "terminate webrtc with ICE down");
                termination = CallTermination.TERMINATED_MEDIA_FAILED;
            }
        }
        // Copied into a final local so the executor task sees the value after the ICE check.
        final CallTermination teardown = termination;
        // Only the first call gets past this check, so the instance count drops once.
        if (terminated) {
            Log.d(TAG, "already terminating");
            return;
        }
        Log.d(TAG, "begin of terminateCall");
        terminated = true;
        webRTCCount--;
        Log.d(TAG, "webRTCCount " + webRTCCount);

        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                terminateCallInternal(teardown);
                Log.d(TAG, "end of terminateCallInternal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage());
        }
        Log.d(TAG, "end of terminateCall");
    }

    /**
     * Tears down in this order: sinks, peer connection, audio source, camera, the shared renderers
     * when this was the last call, video source, tracks and stream. With TERMINATED_MEDIA_FAILED
     * the peer connection is dropped but not disposed. Most dispose steps catch and log their
     * failures so the rest still runs.
     */
    public void terminateCallInternal(CallTermination termination) {
        Log.d(TAG, "Begin terminateCallInternal " + dialogId);

        stopVideoInternal();
        Log.d(TAG, "Begin terminateCallInternal start" + dialogId);
        // A second pass, or a call that never got a peer connection, stops here after the sinks
        // are detached.
        if (peerConnection == null) {
            Log.d(TAG, "Call already closed");
            return;
        }

        if (termination != CallTermination.TERMINATED_MEDIA_FAILED) {
            Log.d(TAG, "Closing peerConnection: ");
            try {
                peerConnection.dispose();
            } catch (Exception e) {
                Log.d(TAG, "oops: " + e.getMessage());
            }
        }
        peerConnection = null;

        if (audioSource != null) {
            try {
                Log.d(TAG, "Closing audio source.");
                audioSource.dispose();
                audioSource = null;
            } catch (Throwable e) {
                Log.d(TAG, "Closing audio source error. " + e);
            }
        }

        // May sleep for up to WAITING_TIME so the camera is not closed too soon after it opened.
        stopVideoCapturer();

        // The renderers and UI handler are static, so they are released only when no other call
        // instance remains.
        if (webRTCCount == 0) {
            uiHandler = null;

            if (localRender != null) {
                Log.d(TAG, "release localRender");
                localRender.release();
            }
            localRender = null;

            if (remoteRender != null) {
                Log.d(TAG, "release remoteRender");
                remoteRender.release();

            }
            remoteRender = null;

        }

        if (videoSource != null) {
            try {
                Log.d(TAG, "Closing video source.");
                videoSource.dispose();
                videoSource = null;
            } catch (Throwable e) {
                Log.d(TAG, "Closing video source error. " + e);
            }
        }
        remoteRenderLayout = null;
        localRenderLayout = null;

        if (localAudioTrack != null) {
            try {
                Log.d(TAG, "dispose localAudioTrack");
                localAudioTrack.dispose();
            } catch (Throwable e) {
                Log.d(TAG, "dispose localAudioTrack error. " + e);
            }

        }
        localAudioTrack = null;


        if (remoteVideoTrack != null) {
            try {
                Log.d(TAG, "dispose remoteVideoTrack");
                remoteVideoTrack.dispose();
            } catch (Throwable e) {
                Log.d(TAG, "dispose remoteVideoTrack error. " + e);
            }
        }
        remoteVideoTrack = null;

        if (localVideoTrack != null) {
            try {
                Log.d(TAG, "dispose localVideoTrack");
                localVideoTrack.dispose();
            } catch (Throwable e) {
                Log.d(TAG, "dispose localVideoTrack error. " + e);
            }
        }


        if (mediaStream != null) {
            try {
                Log.d(TAG, "dispose mediaStream");
                mediaStream.dispose();
            } catch (Throwable e) {
                Log.d(TAG, "dispose mediaStream error. " + e);
            }
        }
        mediaStream = null;

        localVideoTrack = null;
        localSDP = null;
        remoteSDP = null;
        Log.d(TAG, "End terminateCallInternal");
    }

    /**
     * Needs createCapturer to find a camera. Builds the video source and a SurfaceTextureHelper on
     * a thread named CaptureThread with the shared EGL context, and connects the capturer to the
     * source's observer. The track starts disabled; capture starts only in startCapture.
     */
    private void createLocalVideoTrack() {
        createCapturer();
        Log.d(TAG, "Capturer created.");

        videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        videoCapturer.initialize(surfaceTextureHelper, ACWebRTCManager.context, videoSource.getCapturerObserver());

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        Log.d(TAG, "Video track created");
        localVideoTrack.setEnabled(false);
    }

    /**
     * Returns at once when no layouts were bound, as with the renderer-only showVideo, or when
     * there is no UI handler. Otherwise the layout change is posted to the UI handler.
     */
    private void updateVideoView() {
        if (localRenderLayout == null && remoteRenderLayout == null) {
            Log.d(TAG, "ac_webrtc_video UI element is not used, no need to resize the screens");
            return;
        }

        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            public void run() {
                if (localRenderLayout == null) {
                    Log.d(TAG, "localRenderLayout is gone");
                    return;
                }

                // A remote track means the call is connected: the remote view fills its configured
                // area and the local view shrinks to the connected position. Without one, the
                // local preview takes the connecting layout.
                if (remoteVideoTrack != null) {
                    // Half screen
                    Log.d(TAG, "Half screen");
                    remoteRenderLayout.setPosition(config.REMOTE_X, config.REMOTE_Y, config.REMOTE_WIDTH, config.REMOTE_HEIGHT);
                    remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    remoteRender.setMirror(false);

                    localRenderLayout.setPosition(config.LOCAL_X_CONNECTED, config.LOCAL_Y_CONNECTED, config.LOCAL_WIDTH_CONNECTED, config.LOCAL_HEIGHT_CONNECTED);
                    localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                } else {
                    // Full screen
                    Log.d(TAG, "Full screen");
                    localRenderLayout.setPosition(config.LOCAL_X_CONNECTING, config.LOCAL_Y_CONNECTING, config.LOCAL_WIDTH_CONNECTING, config.LOCAL_HEIGHT_CONNECTING);
                    localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                }
                // Mirrors the preview only for a front camera.
                localRender.setMirror(frontCamera);

                rearrangeVideoOrderPatch();

                localRender.requestLayout();
                remoteRender.requestLayout();
            }
        });
    }

    private void rearrangeVideoOrderPatch() {
        // Re-add both renderers so the local preview is drawn on top of the remote video
        localRender.setVisibility(View.GONE);
        remoteRender.setVisibility(View.GONE);

        localRenderLayout.removeView(localRender);
        remoteRenderLayout.removeView(remoteRender);

        // SurfaceView z-order settings apply when the surface is attached, so they are set while
        // both views are detached and take effect when the views are added back.
        localRender.setZOrderMediaOverlay(true);
        remoteRender.setZOrderMediaOverlay(false);

        localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        localRender.setVisibility(View.VISIBLE);
        remoteRender.setVisibility(View.VISIBLE);

    }

    /**
     * Logs each sender's codecs and encodings and assigns 160000 to maxBitrateBps in the
     * parameters object it read.
     */
    private void printSenders() {
        List<RtpSender> senders = peerConnection.getSenders();
        for (RtpSender sender : senders) {
            Log.d(TAG, "sender");
            Log.d(TAG, "sender id: " + sender.id());

            RtpParameters params = sender.getParameters();
            for (RtpParameters.Codec codec : params.codecs) {
                Log.d(TAG, "codec name: " + codec.name);
            }
            for (RtpParameters.Encoding enc : params.encodings) {
                Log.d(TAG, "enc active " + enc.active);
                Log.d(TAG, "enc ssrc " + enc.ssrc);
                Log.d(TAG, "enc maxBitrateBps " + enc.maxBitrateBps);
                enc.maxBitrateBps = 160000;
            }
        }
    }


    /**
     * Adds the video track only when video is enabled; addVideoTrack does nothing when a local
     * video track already exists.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        Log.d(TAG, "setVideoEnabled: " + videoEnabled);
        this.videoEnabled = videoEnabled;
        if (videoEnabled) {
            addVideoTrack();
        }
    }

    /**
     * Only sets the flag; the track picks it up the next time it is enabled from the flags.
     */
    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public int getDialogID() {
        return this.dialogId;
    }

    /**
     * Blocks until the switch has been requested; the result arrives later in cameraSwitchHandler.
     */
    public void switchCamera() {
        Log.d(TAG, "begin of switchCamera");
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                switchCameraInternal();
                Log.d(TAG, "end of switchCameraInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
        }
        Log.d(TAG, "end of switchCamera");
    }

    /**
     * Needs at least two cameras and a capturer. frontCamera and the mirror are flipped at once,
     * before the switch finishes; onCameraSwitchDone then sets frontCamera to the reported value.
     */
    private void switchCameraInternal() {
        if (numberOfCameras < 2 || videoCapturer == null) {
            Log.d(TAG, "Failed to switch camera. Video. Number of cameras: " + numberOfCameras);
            return;
        }
        Log.d(TAG, "Switch camera");
        frontCamera = !frontCamera;
        localRender.setMirror(frontCamera);
        videoCapturer.switchCamera(cameraSwitchHandler);
    }

    /**
     * Waits until WAITING_TIME has passed since the camera opened; for example, a camera opened
     * 500 ms ago gives 2500 ms of sleep. It then stops capture, disposes the capturer and texture
     * helper, and nulls both. An interruption while stopping is rethrown as a RuntimeException.
     */
    public void stopVideoCapturer() {
        long waitTime = WAITING_TIME - (System.currentTimeMillis() - captureStartTime);
        Log.d(TAG, "stop waitTime: " + waitTime);
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (videoCapturer != null) {
            Log.d(TAG, "Stopping capture.");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            if (surfaceTextureHelper != null) {
                Log.d("Camera1Session", "dispose surfaceTextureHelper");
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            videoCapturer = null;
        } else {
            Log.d(TAG, "videoCapturer already null");
        }
        Log.d(TAG, "end stopVideoCapturer");
    }

    /**
     * Waits after the last camera close as initCallInternal does, records the device count, then
     * prefers the first front-facing device that yields a capturer.
     */
    private void createCapturer() {

        CameraEnumerator enumerator = new Camera1Enumerator();

        long waitTime = WAITING_TIME - (System.currentTimeMillis() - captureEndTime);
        Log.d(TAG, "start waitTime: " + waitTime);
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "createCapturer");
        numberOfCameras = enumerator.getDeviceNames().length;


        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Log.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating front facing camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, capturerCallback);

                if (videoCapturer != null) {
                    Log.d(TAG, "end createCapturer");
                    frontCamera = true;
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        Log.d(TAG, "Looking for other cameras.");
        // Front camera fallback: every non-front device is tried in turn, and the first one that
        // yields a capturer is kept.
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, capturerCallback);
                // Set to false before the null check, so it stays false even when no device yields
                // a capturer.
                frontCamera = false;
                if (videoCapturer != null) {
                    return;
                }
            }
        }

    }

    /**
     * Only opening and closing are acted on, and their times feed the WAITING_TIME checks; the
     * other events are only logged.
     */
    private CameraVideoCapturer.CameraEventsHandler capturerCallback = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String s) {
            Log.d(TAG, "onCameraError");
        }

        @Override
        public void onCameraDisconnected() {
            Log.d(TAG, "onCameraDisconnected");
        }

        @Override
        public void onCameraFreezed(String s) {
            Log.d(TAG, "onCameraFreezed");
        }

        @Override
        public void onCameraOpening(String s) {
            captureStartTime = System.currentTimeMillis();
            Log.d(TAG, "onCameraOpening");
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.d(TAG, "onFirstFrameAvailable");
        }

        @Override
        public void onCameraClosed() {
            captureEndTime = System.currentTimeMillis();
            Log.d(TAG, "onCameraClosed");
        }
    };

    /**
     * Static, so it applies to every call instance.
     */
    public static void setHandleBrokenConnection(boolean handleBrokenConnection) {
        ACWebRTCCall.handleBrokenConnection = handleBrokenConnection;
    }
}

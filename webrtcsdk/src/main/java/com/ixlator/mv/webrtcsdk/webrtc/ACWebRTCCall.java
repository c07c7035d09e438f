/*
 * Runs one WebRTC call: audio always, plus optional camera video. initCall creates the disabled
 * audio track, the peer connection and, when video is on, a camera-backed local video track, and
 * then starts a stats poller. Offers, answers, remote SDP, mute, DTMF, camera switch and teardown
 * are each handed to a shared executor, and the caller blocks on the Future until that step has
 * been issued. SDP results come back through ACSDPObserver, which sets the local description, and
 * through PCObserver, which tracks ICE state, refreshes localSDP on each candidate and routes
 * remote video through a ProxyVideoSink. The executor, factory, local renderer, camera timestamps
 * and call counter are static, so all instances share them, and this instance's initCall must run
 * before its executor-backed methods.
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

public class ACWebRTCCall {
  private static final String TAG = "ACWebRTCCall";

  /**
   * Track ids given to createVideoTrack and createAudioTrack; both tracks join the peer connection
   * under the stream label "ACStream".
   */
  private static final String VIDEO_TRACK_ID = "1";
  private static final String AUDIO_TRACK_ID = "2";
  /**
   * Key prefixes matched against the stats map in retrieveStats; a matching entry is parsed as
   * JSON for the audio RTP counters.
   */
  private static final String RTP_INBOUND_STATS = "RTCInboundRTPAudioStream";
  private static final String RTP_OUTBOUND_STATS = "RTCOutboundRTPAudioStream";
  private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
  private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
  private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
  private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

  /**
   * Static, so it applies to every call: when true, an ICE FAILED reports mediaFailed() instead of
   * callFailed(dialogId).
   */
  private static boolean handleBrokenConnection = false;

  private PeerConnection peerConnection;
  /**
   * Shared by all calls and replaced by each initCall; offers, answers, mute, DTMF, camera switch
   * and teardown run their peer connection work here.
   */
  private static ScheduledExecutorService executor;
  private static Handler uiHandler;
  private static PeerConnectionFactory factory;
  private static PeerConnection.RTCConfiguration rtcConfiguration;
  private static int numberOfCameras;
  /**
   * Static and shared by all instances; showVideo replaces it, and teardown releases it only when
   * webRTCCount reaches zero.
   */
  private static SurfaceViewRenderer localRender;
  /**
   * Set when the camera reports closed; audio and camera creation then wait until WAITING_TIME ms
   * have passed. Example: closed 1000 ms ago gives a 2000 ms sleep; while still 0 the gap is huge
   * and no sleep happens.
   */
  private static long captureEndTime;

  private SurfaceViewRenderer remoteRender;
  /**
   * Read from the global configuration in the public constructor; it stays null after the private
   * one, and then setLocaLRenderPosition does nothing.
   */
  private VideoConfiguration config = null;

  private EglBase rootEglBase;
  private PercentFrameLayout localRenderLayout;
  private PercentFrameLayout remoteRenderLayout;
  private CameraVideoCapturer videoCapturer;
  private SurfaceTextureHelper surfaceTextureHelper;
  /**
   * Set once by terminateCall; ICE callbacks check it so no gathering notice or SDP refresh is
   * started after teardown begins.
   */
  private boolean terminated = false;
  private int dialogId;

  /**
   * Minimum gap in milliseconds between camera close and reopening audio or camera, and between
   * camera open and stopping it.
   */
  private static final long WAITING_TIME = 3000;

  private ACSDPObserver sdpObserver = new ACSDPObserver();

  /**
   * Each sink stays attached to its track while the renderer behind it is swapped with setTarget,
   * so frames can be dropped just by clearing the target.
   */
  private final ProxyVideoSink localSink = new ProxyVideoSink();
  private final ProxyVideoSink remoteSink = new ProxyVideoSink();

  private WebRTCCallEventListener webRTCCallEventListener;

  private PeerConnection.IceConnectionState iceConnectionState;

  /**
   * Forwards each frame to the current target, or drops it while the target is null; both methods
   * lock the sink, so a target change never interleaves with a frame in flight.
   */
  private static class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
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

  private VideoTrack localVideoTrack = null;
  private VideoTrack remoteVideoTrack = null;
  private AudioTrack localAudioTrack = null;
  private MediaStream mediaStream;
  private boolean videoEnabled;
  private boolean videoMuted;
  private boolean audioMuted;
  /**
   * Drives mirroring of the local preview; createCapturer sets it from the chosen camera and
   * onCameraSwitchDone sets it from the reported side.
   */
  private boolean frontCamera = true;
  /**
   * Set by onCameraOpening; stopVideoCapturer waits until WAITING_TIME has passed since then
   * before stopping the camera.
   */
  private static long captureStartTime;


  /**
   * Counts the instance like the public constructor but leaves config and the listener null.
   */
  private ACWebRTCCall() {
    webRTCCount++;
  }

  /**
   * Each instance raises the static webRTCCount here; terminateCall lowers it once, and teardown
   * frees the shared renderers when it hits zero.
   */
  public ACWebRTCCall(WebRTCCallEventListener webRTCCallEventListener) {
    webRTCCount++;

    config = ACConfiguration.getConfiguration().getVideoConfiguration();
    this.webRTCCallEventListener = webRTCCallEventListener;
  }


  /**
   * SDP text as created by the last offer or answer, stored in onCreateSuccess before any ICE
   * candidate is added to it.
   */
  public String getCreatedLocalSDP() {
    return createdLocalSDP;
  }

  /**
   * Cleared when a new offer or answer starts and refreshed from the local description on each ICE
   * candidate, so it holds the latest SDP with its gathered candidates, or null before the first
   * one.
   */
  public String getLocalSDP() {
    return localSDP;
  }

  /**
   * Stores the SDP, then applies it as an ANSWER on the executor. The wait covers only issuing
   * setRemoteDescription; its outcome arrives later in ACSDPObserver, which logs it, and the empty
   * catch gives the caller no error.
   */
  public void setRemoteSDPOnAnswer(final String remoteSDP) {
    Log.d(TAG, "begin of setRemoteSDPOnAnswer");

    this.remoteSDP = remoteSDP;

    // get() blocks this thread until the task ends, so the method must not be called from a task
    // already running on a one-thread executor, or it would wait on itself.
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

  private void setRemoteSDPOnAnswerInternal() {
    SessionDescription sdpDesc = new SessionDescription(SessionDescription.Type.ANSWER, remoteSDP);
    Log.d(TAG, "setRemoteDescription for answered call");

    peerConnection.setRemoteDescription(sdpObserver, sdpDesc);
  }

  /**
   * Runs createOfferInternal on the executor and waits for the request to be issued; the resulting
   * SDP arrives in ACSDPObserver.onCreateSuccess, which sets it locally and keeps it in
   * createdLocalSDP.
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
    // Nulled so readers can tell that no candidate for the new offer has arrived yet;
    // onIceCandidate fills it again.
    localSDP = null;
    MediaConstraints sdpMediaConstraints = createMediaConstraits(hold);

    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
  }

  /**
   * Same flow as createOffer, but the offer also carries IceRestart, so fresh ICE credentials and
   * candidates are produced after the network changes.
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
    // Added after createMediaConstraits, so it joins its two receive constraints in the mandatory
    // list.
    sdpMediaConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("IceRestart", "true"));

    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
  }


  /**
   * Returns at once if a local video track exists. Otherwise it builds capturer, source and track
   * and adds the track under "ACStream"; an addTrack error is only logged, leaving localVideoTrack
   * set but not sent.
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

  /**
   * videoMuted is stored on the caller's thread before the task runs; the task adds the video
   * track first when video is enabled, so the answer can include a video sender.
   */
  public void createAnswer(final boolean videoMuted, final String remoteSDP, final boolean hold) {
    Log.d(TAG, "begin of createAnswer: " + videoMuted);
    this.videoMuted = videoMuted;
    Future<Void> result = executor.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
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
   * Applies the remote OFFER and requests the answer right after, without waiting for
   * onSetSuccess; localSDP is nulled first, as for offers.
   */
  public void createAnswerInternal(String remoteSDP, boolean hold) {
    localSDP = null;
    MediaConstraints sdpMediaConstraints = createMediaConstraits(hold);

    SessionDescription sdpDesc = new SessionDescription(SessionDescription.Type.OFFER, remoteSDP);
    Log.d(TAG, "setRemoteDescription for answer");

    peerConnection.setRemoteDescription(sdpObserver, sdpDesc);
    peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);

  }

  /**
   * Sets every transceiver's direction first (INACTIVE on hold, SEND_RECV otherwise), then builds
   * the receive constraints. Example: hold=false with video gives "true","true"; hold=true gives
   * "false","false" whatever videoEnabled is.
   */
  private MediaConstraints createMediaConstraits(boolean hold) {
    for (RtpTransceiver rtpTransceiver : peerConnection.getTransceivers()) {
      if (hold) {
        rtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
      } else {
        rtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
      }
    }

    MediaConstraints sdpMediaConstraints = new MediaConstraints();
    sdpMediaConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "" + !hold));
    sdpMediaConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "" + (videoEnabled && !hold)));

    return sdpMediaConstraints;
  }

  /**
   * Writes the connected-state preview position into config; updateVideoView applies it only when
   * layouts from the Activity overload of showVideo exist.
   */
  public void setLocaLRenderPosition(int x, int y) {
    if (config != null) {
      config.LOCAL_X_CONNECTED = x;
      config.LOCAL_Y_CONNECTED = y;
      updateVideoView();
    }
  }

  /**
   * Runs sendDTMFInternal on the executor and blocks until the tones are queued or skipped.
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
   * Uses the first sender whose DTMF sender can insert tones and stops there; duration and gap
   * come from the global DTMF options. If none qualifies, nothing is sent.
   */
  public void sendDTMFInternal(DTMF dtmf) {
    List<RtpSender> senders = peerConnection.getSenders();
    for (RtpSender sender : senders) {


      DtmfSender dtmfSender = sender.dtmf();
      if (dtmfSender != null) {
        if (dtmfSender.canInsertDtmf()) {
          Log.d(TAG, "Sending DTMF: " + dtmf.getDTMFString());
          dtmfSender.insertDtmf(dtmf.getDTMFString(),
                  ACConfiguration.getConfiguration().getDtmfOptions().duration,
                  ACConfiguration.getConfiguration().getDtmfOptions().intervalGap);
          return;
        }

      } else {
        Log.d(TAG, "No dtmf sender");
      }
    }
  }

  /**
   * Runs muteAudioInternal on the executor and blocks until it has run.
   */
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

  private void muteAudioInternal(boolean mute) {
    // Stored even without a track, so onAddTrack applies it when the remote track arrives.
    audioMuted = mute;
    if (localAudioTrack != null)
      localAudioTrack.setEnabled(!mute);
  }

  /**
   * videoMuted is set on the caller's thread before the task, so later addRemoteVideoTrack and
   * startCapture use it even when no local track exists yet.
   */
  public void muteVideo(final boolean mute) {
    Log.d(TAG, "begin of muteVideo");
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
   * Without a local video track only the flag changes; with one, the track is toggled and the
   * layout refreshed.
   */
  private void muteVideoInternal(boolean mute) {
    if (localVideoTrack != null) {
      Log.d(TAG, "Setting local video track to: " + mute);
      localVideoTrack.setEnabled(!mute);
      updateVideoView();
    }
  }

  /**
   * Runs stopVideoInternal on the executor and blocks until it has run.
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
   * Disables the local track, detaches both proxy sinks and clears their targets, so no frame
   * reaches a renderer; tracks and capturer are kept. Teardown starts with this step.
   */
  private void stopVideoInternal() {
    Log.d(TAG, "stopVideoInternal");
    if (localVideoTrack != null) {
      localVideoTrack.setEnabled(false);
    }
    // Both sinks are final and set at construction, so these checks always pass.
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
   * Reports the track's enabled flag; false before a track exists or after teardown.
   */
  public boolean isAudioEnabled() {
    if (localAudioTrack != null) {
      return localAudioTrack.enabled();
    }
    return false;
  }

  /**
   * Same rule for video: false when no local video track exists.
   */
  public boolean isVideoEnabled() {
    if (localVideoTrack != null) {
      return localVideoTrack.enabled();
    }
    return false;
  }

  /**
   * setVideoEnabled(false) clears the flag first; then only senders whose track is this exact
   * local video track object are removed. The track and capturer stay until teardown.
   */
  public void removeVideoTrack() {
    setVideoEnabled(false);

    if (localVideoTrack == null) {
      Log.d(TAG, "local video track is null");
      return;
    }
    // the track was added to the peer connection, not to mediaStream
    for (RtpSender sender : peerConnection.getSenders()) {
      if (sender.track() == localVideoTrack) {
        peerConnection.removeTrack(sender);
      }
    }
  }

  /**
   * One instance serves create and set calls; onCreateSuccess passes itself to
   * setLocalDescription, so onSetSuccess fires for both remote and local sets.
   */
  class ACSDPObserver implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

      Log.d(TAG, "onCreateSuccess");
      Log.d(TAG, "sessionDescription: " + sessionDescription.description);

      Log.d(TAG, "setLocalDescription");
      // peerConnection is null after teardown, so a late offer or answer is ignored here.
      if (peerConnection == null) {
        Log.d(TAG, "Webrtc call is closed already");

        return;
      }
      peerConnection.setLocalDescription(this, sessionDescription);
      // Stored as soon as setLocalDescription is issued, whether or not that set later fails.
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
    public void onSetFailure(String error) {
      Log.d(TAG, "onSetFailure: " + error);
    }
  }

  /**
   * Receives peer connection events on WebRTC's callback thread and moves work that reads the peer
   * connection onto the executor.
   */
  class PCObserver implements PeerConnection.Observer {

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
      Log.d(TAG, "onSignalingChange: " + signalingState);

      if (signalingState == PeerConnection.SignalingState.STABLE) {

      }
    }

    /**
     * The stored state lets terminateCall leave the peer connection undisposed on DISCONNECTED or
     * FAILED.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      ACWebRTCCall.this.iceConnectionState = iceConnectionState;
      Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);
      Log.d(TAG, "ID: " + dialogId);
      if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
        // The local description is read on the executor, where the other peer connection work
        // runs; here it is only logged.
        executor.execute(
                new Runnable() {
                  @Override
                  public void run() {
                    Log.d(TAG, "local sdp: " + peerConnection.getLocalDescription().description);
                  }
                });

        // The connected layout is applied only after showVideo has supplied a UI handler.
        if (videoEnabled) {
          if (uiHandler != null) {
            Log.d(TAG, "updating video view ");
            updateVideoView();
          } else {
            Log.d(TAG, "uiHandler null!!!");
          }
        }
      } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
        // The listener may be null; then an ICE failure is only recorded in iceConnectionState for
        // terminateCall.
        if (webRTCCallEventListener != null) {
          if (!handleBrokenConnection) {
            webRTCCallEventListener.callFailed(dialogId);
          } else {
            webRTCCallEventListener.mediaFailed();
          }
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

      // Notifies only on COMPLETE and only before terminateCall; each earlier candidate has
      // already queued a localSDP refresh on the executor.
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
      // Copies the whole current local SDP, candidates included, each time, so the newest copy
      // holds every candidate seen so far.
      executor.execute(
              new Runnable() {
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

    /**
     * Only video tracks attach a renderer, and only from the first stream. An empty mediaStreams
     * array throws inside the try and is only logged. The local audio track is enabled for any
     * added remote track, audio or video, unless the user muted it.
     */
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
      Log.d(TAG, "onAddTrack id: " + rtpReceiver.track().id());
      Log.d(TAG, "onAddTrack kind: " + rtpReceiver.track().kind());
      Log.d(TAG, "onAddTrack state: " + rtpReceiver.track().state());

      // kind is compared in lower case; a null mediaStreams array skips video handling.
      if (mediaStreams != null && rtpReceiver.track().kind().toLowerCase().equals("video")) {
        Log.d(TAG, "mediaStreams.length: " + mediaStreams.length);
        try {
          addRemoteVideoTrack(mediaStreams[0]);
        } catch (Exception e) {
          Log.e(TAG, "Exception: " + e);
        }

      }

      // Audio stays disabled from initCallInternal until a remote track arrives; it is then
      // enabled unless the user muted it.
      localAudioTrack.setEnabled(!audioMuted);
    }
  }

  private Object syncAddTrack = new Object();

  /**
   * Skips when an enabled remote video track exists. Otherwise, on the executor, it takes the
   * stream's single video track, enables it and routes it through remoteSink to remoteRender; a
   * stream with zero or several video tracks disables local video instead.
   */
  private void addRemoteVideoTrack(final MediaStream mediaStream) {
    try {
      // An error from enabled() is logged only, and the track is added again.
      if (remoteVideoTrack != null && remoteVideoTrack.enabled()) {
        Log.d(TAG, "Video track is already added");
        return;
      }
    } catch (Throwable t) {
      Log.d("aaa", "ERROR:  " + t);
    }

    executor.execute(
            new Runnable() {
              @Override
              public void run() {
                if (mediaStream.videoTracks.size() == 1) {
                  Log.d(TAG, "adding remote renderer2");
                  Log.d(TAG, "videoEnabled: " + videoEnabled + ", videoMute: " + videoMuted);
                  remoteVideoTrack = mediaStream.videoTracks.get(0);
                  Log.d(TAG, "adding remote renderer3: " + remoteVideoTrack.id());
                  remoteVideoTrack.setEnabled(true);

                  // remoteRender is null until showVideo runs; the proxy then drops frames until
                  // updateRenderers sets the target.
                  remoteSink.setTarget(remoteRender);
                  remoteVideoTrack.addSink(remoteSink);
                  if (localVideoTrack != null) {
                    // Local video follows the flags: sent only when video is enabled and not
                    // muted.
                    localVideoTrack.setEnabled(videoEnabled && !videoMuted);
                  }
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
   * Installs the static executor, factory and RTC configuration for all instances, then builds
   * this call on the caller's thread; a later initCall on any instance replaces them.
   */
  public void initCall(
          PeerConnectionFactory factory, EglBase rootBase, ScheduledExecutorService executor, PeerConnection.RTCConfiguration rtcConfiguration, boolean withVideo) {
    Log.d(TAG, "initCall");

    ACWebRTCCall.executor = executor;
    ACWebRTCCall.rtcConfiguration = rtcConfiguration;
    ACWebRTCCall.factory = factory;

    this.videoEnabled = withVideo;
    this.rootEglBase = rootBase;

    initCallInternal();
  }


  private AudioSource audioSource;
  private VideoSource videoSource;

  /**
   * Order: wait for camera release, create the disabled audio track, create the peer connection
   * with PCObserver, start stats polling, add the video track when enabled, then add the audio
   * track, so the video sender comes first.
   */
  private void initCallInternal() {
    Log.d(TAG, "initCallInternal");
    MediaConstraints audioConstraints = new MediaConstraints();

    Log.d(TAG, "factory: " + factory);
    if (audioSource != null) {
      Log.d(TAG, "audioSource not null");
    }

    // give the camera time to be released before opening audio
    long waitTime = WAITING_TIME - (System.currentTimeMillis() - captureEndTime);
    Log.d(TAG, "createAudioSource waitTime: " + waitTime);
    // Example: camera closed 500 ms ago gives 3000 - 500 = 2500 ms of sleep; a negative result
    // skips it.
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

    // Disabled until onAddTrack, so microphone audio is not sent before the remote side's track
    // arrives.
    localAudioTrack.setEnabled(false);


    MediaConstraints mediaConstraints = new MediaConstraints();

    peerConnection = factory.createPeerConnection(rtcConfiguration, mediaConstraints, new PCObserver());
    Log.d(TAG, "Peer connection created");

    // Started after peerConnection is assigned, because the poll loop exits as soon as the field
    // is null.
    retrieveStats();

    List<String> mediaStreamLabels = Collections.singletonList("ACStream");

    //Video settings
    if (videoEnabled) {
      createLocalVideoTrack();

      peerConnection.addTrack(localVideoTrack, mediaStreamLabels);
    }

    peerConnection.addTrack(localAudioTrack, mediaStreamLabels);

    Log.d(TAG, "Peer stream created");
  }


  private String localSDP = null;
  private String createdLocalSDP = null;
  private String remoteSDP;
  /**
   * Replaced by retrieveStats; getStats returns the current object, which the poller then updates
   * in place.
   */
  private ACCallStatistics stats = new ACCallStatistics();

  public ACCallStatistics getStats() {
    return stats;
  }

  /**
   * A plain thread loops while peerConnection is non-null and queues one getStats on the executor
   * per second; teardown nulls the field, so the loop ends within about a second.
   */
  private void retrieveStats() {
    stats = new ACCallStatistics();

    // polls the peer connection stats once per second until the call is closed
    final Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        while ( peerConnection != null){
          executor.execute(
                  new Runnable() {
                    @Override
                    public void run() {
                      if ( peerConnection == null){
                        return;
                      }
                      peerConnection.getStats(
                              new RTCStatsCollectorCallback() {
                                @Override
                                public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                                  try{
                                    Map<String, RTCStats> map = rtcStatsReport.getStatsMap();

                                    // Every entry is merged into fullStats; entries with the same
                                    // key replace older ones, so it holds the latest value per id.
                                    stats.fullStats.putAll(map);

                                    Iterator it = map.entrySet().iterator();
                                    while (it.hasNext()) {
                                      Map.Entry pair = (Map.Entry)it.next();
                                      // The entry's toString is parsed as JSON. getInt and
                                      // getDouble throw on a missing field, so fields after it
                                      // keep old values: an inbound entry without "jitter" updates
                                      // the packet counts but not jitter or fractionLost.
                                      if ( pair.getKey() != null && pair.getKey().toString().startsWith(RTP_INBOUND_STATS)){

                                        String jsonStr = pair.getValue().toString();
                                        try {
                                          JSONObject jsonObject = new JSONObject(jsonStr);
                                          stats.rtpInboundStats.packetsReceived = jsonObject.getInt("packetsReceived");
                                          stats.rtpInboundStats.bytesReceived = jsonObject.getInt("bytesReceived");
                                          stats.rtpInboundStats.packetsLost = jsonObject.getInt("packetsLost");
                                          // BigDecimal.valueOf takes the double's text value
                                          // before narrowing it to float.
                                          stats.rtpInboundStats.jitter = BigDecimal.valueOf(jsonObject.getDouble("jitter")).floatValue();
                                          stats.rtpInboundStats.fractionLost = BigDecimal.valueOf(jsonObject.getDouble("fractionLost")).floatValue();
                                        } catch (JSONException e) {
                                          Log.d(TAG, "oops1: " + e);
                                        }
                                      }
                                      // Outbound audio entries feed only the sent packet and byte
                                      // counters.
                                      if ( pair.getKey() != null && pair.getKey().toString().startsWith(RTP_OUTBOUND_STATS)){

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



                                  }catch (Throwable t){
                                    Log.d(TAG, "oops: " + t.getMessage());
                                  }

                                }
                              });
                    }
                  });

          try {
            // Paces requests at one per second on this thread, not on the executor.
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
   * Both overloads check videoEnabled. With bare views the layouts stay null, so
   * updateVideoView does no positioning.
   */
  public void showVideo(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, Handler handler) throws WebRTCException {
    if (!videoEnabled){
      throw new WebRTCException(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED);
    }

    // The handler is static, so it serves every call's layout updates until the last call ends.
    uiHandler = handler;


    this.remoteRender = remoteView;
    // localRender is static; a later showVideo on any call replaces this preview.
    localRender = localView;

    updateRenderers();

    startCapture();
  }

  public void showVideo(Activity activity, Handler handler) throws WebRTCException {
    Log.d(TAG, "Show video: " + videoEnabled);
    // without video no local track comes, and startCapture would wait for it forever
    if (!videoEnabled){
      throw new WebRTCException(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED);
    }

    uiHandler = handler;

    // Fixed view ids from the SDK's own layout; with these layouts, updateVideoView can position
    // both renderers.
    remoteRenderLayout = activity.findViewById(R.id.remote_video_layout);
    remoteRender = activity.findViewById(R.id.remote_video_view);
    localRenderLayout = activity.findViewById(R.id.local_video_layout);
    localRender = activity.findViewById(R.id.local_video_view);

    updateRenderers();

    startCapture();
  }

  /**
   * Detaches localSink from the local track (startCapture reattaches it after the new target is
   * set). The remote sink is pointed at the new remoteRender only when a remote track exists and
   * is enabled.
   */
  private void updateRenderers() {
    if ( localSink != null){
      if ( localVideoTrack != null){
        localVideoTrack.removeSink(localSink);
      }

    }

    boolean remoteVideoTrackEnabled = false;
    try {
      // remoteVideoTrack can be null here; the exception is caught and the flag stays false.
      remoteVideoTrackEnabled = remoteVideoTrack.enabled();
    }catch (Throwable t){
      Log.d(TAG, "remoteVideoTrackEnabled error: " + t.getMessage());
    }
    if ( remoteSink != null && remoteVideoTrack != null && remoteVideoTrackEnabled){
      remoteSink.setTarget(remoteRender);
      remoteVideoTrack.addSink(remoteSink);
    }

  }

  /**
   * Points localSink at localRender, waits in 50 ms steps for the local track, inits both
   * renderers on the shared EGL context, enables the track unless muted, starts the camera at the
   * configured size and rate, then lays out the views.
   */
  private void startCapture() {
    Log.d(TAG, "startCapture");
    localSink.setTarget(localRender);

    // the local video track is created on the executor thread
    while ( localVideoTrack == null){
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {

      }
    }
    localVideoTrack.addSink(localSink);
    Log.d(TAG, "Renderer added");


    try{
      // A failed init is only logged, so capture still starts.
      localRender.init(rootEglBase.getEglBaseContext(), null);
    }catch(Exception e){
      Log.d(TAG, "oops: " + e.getMessage());
    }
    try{
      remoteRender.init(rootEglBase.getEglBaseContext(), null);
    }catch(Exception e){
      Log.d(TAG, "oops: " + e.getMessage());
    }

    // Places the local surface above the remote one.
    localRender.setZOrderMediaOverlay(true);

    localVideoTrack.setEnabled(videoEnabled && !videoMuted);

    videoCapturer.startCapture(config.cameraWidth, config.cameraHeight, config.cameraFrameRate);

    updateVideoView();

  }

  /**
   * Ends the call with the generic reason; ICE state may still turn it into
   * TERMINATED_MEDIA_FAILED.
   */
  public void terminateCall() {
    terminateCall(CallTermination.TERMINATED_UNKNOWN);
  }

  /**
   * While ICE is DISCONNECTED or FAILED the call may be ending from inside the peer connection's
   * own ICE callback, so it is torn down as TERMINATED_MEDIA_FAILED: the peer connection is
   * dropped without dispose(), everything else is released. The terminated flag makes later
   * calls return at once, so webRTCCount drops at most once per instance.
   */
  public void terminateCall(CallTermination termination) {

    if ( iceConnectionState != null && (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED || iceConnectionState == PeerConnection.IceConnectionState.FAILED)){
      Log.d(TAG, "terminate webrtc with ICE down");
      termination = CallTermination.TERMINATED_MEDIA_FAILED;
    }
    // A final copy is needed because the anonymous Callable can only read effectively final
    // locals.
    final CallTermination teardown = termination;

    // Checked after the reason is adjusted, so a repeated call returns before touching webRTCCount
    // again.
    if ( terminated){
      Log.d(TAG, "already terminating");
      return;
    }
    Log.d(TAG, "begin of terminateCall");
    terminated = true;

    // Lowered on the caller's thread before teardown runs, so the last call's teardown sees zero
    // and frees the shared renderers.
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

    // Blocks until teardown finishes; a failure inside it is only logged.
    try {
      result.get();
    } catch (Exception e) {
      Log.d(TAG, "oops: " + e.getMessage());
    }
    Log.d(TAG, "end of terminateCall");

  }

  /**
   * Order: detach sinks, dispose and null the peer connection, audio source, camera (may sleep up
   * to WAITING_TIME), shared renderers if last, video source, tracks, SDP text. Nulling
   * peerConnection stops the stats loop and makes late SDP callbacks no-ops.
   */
  public void terminateCallInternal(CallTermination termination) {
    Log.d(TAG, "Begin terminateCallInternal " + dialogId);
    stopVideoInternal();
    Log.d(TAG, "Begin terminateCallInternal start" + dialogId);
    // A second run stops here after detaching the sinks, since peerConnection is already null.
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
    // Nulled on both branches, so the stats thread ends and a late onCreateSuccess returns.
    peerConnection = null;


    if (audioSource != null) {
      try {
        Log.d(TAG, "Closing audio source.");
        audioSource.dispose();
        audioSource = null;
      } catch (Throwable t) {
        Log.d(TAG, "Closing audio source error. " + t);
      }
    }
    // May sleep up to 3000 ms when the camera opened recently; the caller of terminateCall waits
    // through it. An interrupt here ends teardown at this step.
    stopVideoCapturer();

    // The renderers are freed only by the last live call; remoteRender, though per instance, is
    // also kept until then.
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

    // Disposed after the capturer has stopped feeding it.
    if (videoSource != null) {
      try {
        Log.d(TAG, "Closing video source.");
        videoSource.dispose();
        videoSource = null;
      } catch (Throwable t) {
        Log.d(TAG, "Closing video source error. " + t);
      }
    }

    remoteRenderLayout = null;
    localRenderLayout = null;
    if (localAudioTrack != null) {
      try {
        Log.d(TAG, "dispose localAudioTrack");
        localAudioTrack.dispose();
      } catch (Throwable t) {
        Log.d(TAG, "dispose localAudioTrack error. " + t);
      }
    }
    localAudioTrack = null;

    if (remoteVideoTrack != null) {
      try {
        Log.d(TAG, "dispose remoteVideoTrack");
        remoteVideoTrack.dispose();
      } catch (Throwable t) {
        Log.d(TAG, "dispose remoteVideoTrack error. " + t);
      }
    }

    remoteVideoTrack = null;

    if (localVideoTrack != null) {
      try {
        Log.d(TAG, "dispose localVideoTrack");
        localVideoTrack.dispose();
      } catch (Throwable t) {
        Log.d(TAG, "dispose localVideoTrack error. " + t);
      }
    }
    if (mediaStream != null) {
      try {
        Log.d(TAG, "dispose mediaStream");
        mediaStream.dispose();
      } catch (Throwable t) {
        Log.d(TAG, "dispose mediaStream error. " + t);
      }
    }
    mediaStream = null;

    localVideoTrack = null;
    localSDP = null;
    remoteSDP = null;


    Log.d(TAG, "End terminateCallInternal");
  }


  /**
   * Builds capturer, then source, then a SurfaceTextureHelper on thread "CaptureThread" bound to
   * the shared EGL context; the capturer feeds the source's observer. The track starts disabled.
   * Needs rootEglBase from initCall.
   */
  private void createLocalVideoTrack() {

    createCapturer();
    Log.d(TAG, "Capturer created.");

    videoSource = factory.createVideoSource(videoCapturer.isScreencast());
    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());

    videoCapturer.initialize(surfaceTextureHelper, ACWebRTCManager.context,
            videoSource.getCapturerObserver());


    localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);

    Log.d(TAG, "Video track created");

    localVideoTrack.setEnabled(false);

  }

  /**
   * Acts only when layouts exist (Activity overload) and a UI handler is set, and posts to the UI
   * thread. With a remote track, remote video fills its configured area and the preview moves to
   * its connected spot; otherwise the preview takes the connecting spot.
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
      @Override
      public void run() {
        // Rechecked on the UI thread, because teardown can null the layouts between post and run.
        if (localRenderLayout == null) {
          Log.d(TAG, "localRenderLayout is gone");
          return;
        }
        if (remoteVideoTrack != null) {
          Log.d(TAG, "Half screen");
          remoteRenderLayout.setPosition(config.REMOTE_X, config.REMOTE_Y, config.REMOTE_WIDTH, config.REMOTE_HEIGHT);
          remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

          remoteRender.setMirror(false);

          localRenderLayout.setPosition(config.LOCAL_X_CONNECTED, config.LOCAL_Y_CONNECTED, config.LOCAL_WIDTH_CONNECTED, config.LOCAL_HEIGHT_CONNECTED);
          localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
          Log.d(TAG, "Full screen");
          localRenderLayout.setPosition(config.LOCAL_X_CONNECTING, config.LOCAL_Y_CONNECTING, config.LOCAL_WIDTH_CONNECTING, config.LOCAL_HEIGHT_CONNECTING);
          localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }
        // The preview is mirrored only for the front camera.
        localRender.setMirror(frontCamera);
        rearrangeVideoOrderPatch();
        localRender.requestLayout();
        remoteRender.requestLayout();
      }
    });
  }

  // re-adds both renderers so the local preview is drawn on top of the remote video
  private void rearrangeVideoOrderPatch() {
    localRender.setVisibility(View.GONE);
    remoteRender.setVisibility(View.GONE);

    localRenderLayout.removeView(localRender);
    remoteRenderLayout.removeView(remoteRender);

    // Applied while both views are detached, since a SurfaceView reads its media-overlay order
    // when attached to the window.
    localRender.setZOrderMediaOverlay(true);
    remoteRender.setZOrderMediaOverlay(false);

    localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    localRender.setVisibility(View.VISIBLE);
    remoteRender.setVisibility(View.VISIBLE);
  }

  /**
   * Logs each sender's codecs and encodings and writes 160000 into maxBitrateBps of the fetched
   * RtpParameters objects.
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
   * Calls addVideoTrack when video is enabled, on the caller's thread rather than the executor.
   */
  public void setVideoEnabled(boolean videoEnabled) {
    Log.d(TAG, "setVideoEnabled: " + videoEnabled);
    // The flag is stored first; addVideoTrack returns at once when a local video track already
    // exists.
    this.videoEnabled = videoEnabled;

    if (videoEnabled) {
      addVideoTrack();
    }
  }

  /**
   * Only stores the flag; unlike muteVideo it does not touch the track, so it takes effect at the
   * next startCapture or addRemoteVideoTrack.
   */
  public void setVideoMuted(boolean videoMuted) {
    this.videoMuted = videoMuted;
  }

  /**
   * Used in logs and passed to callFailed when ICE fails.
   */
  public void setDialogId(int dialogId) {
    this.dialogId = dialogId;
  }

  public int getDialogID() {
    return this.dialogId;
  }

  /**
   * Runs switchCameraInternal on the executor and blocks until the switch is requested.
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
   * Needs at least two cameras (counted by the last createCapturer, static) and a live capturer.
   * frontCamera flips at once for mirroring; onCameraSwitchDone later overwrites it with the
   * reported side.
   */
  private void switchCameraInternal() {

    if (numberOfCameras < 2 || videoCapturer == null) {
      Log.d(TAG, "Failed to switch camera. Video. Number of cameras: " + numberOfCameras);
      return; //can't switch camera - one or zero is available
    }

    Log.d(TAG, "Switch camera");
    frontCamera = !frontCamera;
    localRender.setMirror(frontCamera);
    videoCapturer.switchCamera(cameraSwitchHandler);
  }

  /**
   * Static count of instances not yet terminated: raised in both constructors, lowered once per
   * instance in terminateCall.
   */
  private static int webRTCCount;


  /**
   * Reports the finished switch to the listener with the side the capturer reports; errors are
   * only logged.
   */
  private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
    @Override
    public void onCameraSwitchDone(boolean frontCamera) {
      Log.d(TAG, "onCameraSwitchDone, frontCamera: " + frontCamera);
      ACWebRTCCall.this.frontCamera = frontCamera;
      if (webRTCCallEventListener != null) {
        webRTCCallEventListener.cameraSwitched(frontCamera);
      }
    }

    @Override
    public void onCameraSwitchError(String s) {
      Log.d(TAG, "onCameraSwitchError: " + s);
    }
  };

  /**
   * Example: camera opened 1200 ms ago gives a 1800 ms wait before stopping. It then stops and
   * disposes the capturer and texture helper; a second call only logs.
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
        // The interrupt leaves as an unchecked exception, so the rest of the teardown task after
        // this call does not run.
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
   * Prefers the first front-facing camera that yields a capturer. Failing that, the first other
   * camera that yields one is kept. numberOfCameras is static and gates switchCamera.
   */
  private void createCapturer() {
    // Uses the Camera1 API enumerator.
    CameraEnumerator cameraEnumerator = new Camera1Enumerator();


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

    // Counts every camera, front or not; switchCameraInternal compares it with 2.
    numberOfCameras = cameraEnumerator.getDeviceNames().length;

    final String[] deviceNames = cameraEnumerator.getDeviceNames();

    Log.d(TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (cameraEnumerator.isFrontFacing(deviceName)) {
        Log.d(TAG, "Creating front facing camera capturer.");
        videoCapturer = cameraEnumerator.createCapturer(deviceName, capturerCallback);

        if (videoCapturer != null) {
          Log.d(TAG, "end createCapturer");
          frontCamera = true;
          return;
        }
      }
    }

    Log.d(TAG, "Looking for other cameras.");
    for (String deviceName : deviceNames) {
      if (!cameraEnumerator.isFrontFacing(deviceName)) {
        Log.d(TAG, "Creating other camera capturer.");
        videoCapturer = cameraEnumerator.createCapturer(deviceName, capturerCallback);

        // Set before the null check, so it reads false even when this device yields no capturer.
        frontCamera = false;
        // the first one that yields a capturer is kept
        if (videoCapturer != null) {
          return;
        }
      }
    }
  }

  /**
   * Records open and close times into the static timestamps used for the WAITING_TIME gaps; other
   * events are only logged.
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
   * Static, so it changes ICE-failure reporting for every call, read each time ICE reaches FAILED.
   */
  public static void setHandleBrokenConnection(boolean handleBrokenConnection) {
    ACWebRTCCall.handleBrokenConnection = handleBrokenConnection;
  }
}

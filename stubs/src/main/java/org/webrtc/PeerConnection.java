// Stand-in for the WebRTC Android library: a peer connection. It writes offers and answers from
// its transceivers, "gathers" one host candidate on 127.0.0.1, reaches ICE CONNECTED once both
// descriptions are set, counts audio packets while audio flows each way, keeps the DTMF tones
// sent, and delivers frames on received video tracks while the far side sends video. No network
// is used. All callbacks run on the factory's signaling thread, in order, after the call that
// caused them has returned; none runs after dispose().
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

public class PeerConnection {
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static class IceServer {
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }
  }

  /** Time from setLocalDescription to gathering COMPLETE (a real one waits for STUN answers). */
  private static final long GATHERING_MS = 200;
  /** Time ICE stays CHECKING before CONNECTED. */
  private static final long CHECKING_MS = 50;
  /** Received video: about 15 frames a second of 640x480. */
  private static final long REMOTE_FRAME_MS = 66;
  private static final int REMOTE_WIDTH = 640;
  private static final int REMOTE_HEIGHT = 480;
  /** Audio: 50 packets of 160 bytes a second, one every 20 ms. */
  private static final long PACKET_NANOS = 20_000_000L;
  private static final int PACKET_BYTES = 160;

  private static final List<PeerConnection> LIVE = new CopyOnWriteArrayList<>();
  private static final Random RANDOM = new Random();
  private static final String CHARS =
      "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

  private final PeerConnectionFactory factory;
  private final RTCConfiguration configuration;
  private final Observer observer;
  private final long sessionId = RANDOM.nextInt(Integer.MAX_VALUE) * 1000L + RANDOM.nextInt(1000);
  private final int candidatePort = 50000 + 2 * RANDOM.nextInt(5000);
  private final String cname = random(16);
  private final List<DtmfSender.Sent> dtmfSent = new CopyOnWriteArrayList<>();
  private final ScheduledFuture<?> frameTask;

  // Guarded by this.
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  /** The transceiver of each m-line, in order; null for a rejected m-line of another kind. */
  private final List<RtpTransceiver> mLines = new ArrayList<>();
  /** The offered m-lines this side rejected without a transceiver, by m-line index. */
  private final Map<Integer, Sdp.Section> foreignLines = new HashMap<>();
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private Sdp local;
  private SessionDescription.Type localType;
  private Sdp remote;
  private SessionDescription.Type remoteType;
  private boolean remoteRestartedIce;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private int gatheringRound;
  private int iceRound;
  private String failedUfrag;
  private boolean remoteSinceLocalUfrag;
  private int sessionVersion;
  private int transceiverCount;
  private boolean closed;
  private long outNanos;
  private long inNanos;
  private long outSince = -1;
  private long inSince = -1;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
    this.factory = factory;
    this.configuration = configuration;
    this.observer = observer;
    LIVE.add(this);
    frameTask = factory.repeat(this::deliverRemoteFrames, REMOTE_FRAME_MS);
  }

  // ---- for runs ----

  /** For runs: peer connections created and not disposed, oldest first. */
  public static List<PeerConnection> getLive() {
    return new ArrayList<>(LIVE);
  }

  /** For runs: the configuration the connection was created with. */
  public RTCConfiguration getConfiguration() {
    return configuration;
  }

  /** For runs: the tones accepted by the audio sender's DtmfSender, in order. */
  public List<DtmfSender.Sent> getDtmfSent() {
    return new ArrayList<>(dtmfSent);
  }

  /** For runs: the network breaks; ICE goes FAILED until an ICE restart is negotiated. */
  public void failIce() {
    synchronized (this) {
      if (closed) {
        return;
      }
      iceRound++;
      failedUfrag = local == null ? null : local.ufrag();
      setIceState(IceConnectionState.FAILED);
    }
  }

  // ---- the library's API ----

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceState;
  }

  public synchronized IceGatheringState iceGatheringState() {
    return gatheringState;
  }

  /** The local description as set, with the gathered candidate; null before one is set. */
  public synchronized SessionDescription getLocalDescription() {
    return local == null ? null : new SessionDescription(localType, local.text());
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remote == null ? null : new SessionDescription(remoteType, remote.text());
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver t : transceivers) {
      senders.add(t.sender);
    }
    return senders;
  }

  /**
   * Sends the track on a transceiver of its kind that never had a track (one a remote offer made),
   * else on a new send-and-receive transceiver.
   */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    synchronized (this) {
      if (closed) {
        throw new IllegalStateException("PeerConnection is closed.");
      }
      RtpTransceiver transceiver = null;
      for (RtpTransceiver t : transceivers) {
        if (t.kind.equals(track.kind()) && !t.sender.hadTrack) {
          transceiver = t;
          transceiver.direction = Sdp.of(true, Sdp.receives(t.direction));
          break;
        }
      }
      if (transceiver == null) {
        transceiver = newTransceiver(track.kind(), RtpTransceiverDirection.SEND_RECV);
      }
      transceiver.sender.setTrack(track, streamIds);
      track.addSender(this);
      post(observer::onRenegotiationNeeded);
      return transceiver.sender;
    }
  }

  /** Stops sending the sender's track; its transceiver keeps only its receiving. */
  public boolean removeTrack(RtpSender sender) {
    synchronized (this) {
      for (RtpTransceiver t : transceivers) {
        if (t.sender == sender && sender.track != null) {
          sender.track.removeSender(this);
          sender.track = null;
          t.direction = Sdp.of(false, Sdp.receives(t.direction));
          post(observer::onRenegotiationNeeded);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Offers one m-line per transceiver. OfferToReceiveAudio/Video "false" takes receiving off that
   * kind's transceivers, "true" adds a receive-only one when the kind has none; IceRestart "true"
   * gives new ICE credentials.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    synchronized (this) {
      if (closed) {
        return;
      }
      applyOfferToReceive(constraints, MediaStreamTrack.AUDIO_TRACK_KIND, "OfferToReceiveAudio");
      applyOfferToReceive(constraints, MediaStreamTrack.VIDEO_TRACK_KIND, "OfferToReceiveVideo");
      for (RtpTransceiver t : transceivers) {
        if (t.mid == null) {
          t.mid = freeMid();
          mLines.add(t);
        }
      }
      String[] ice = iceCredentials("true".equals(constraints.find("IceRestart")));
      List<List<String>> sections = new ArrayList<>();
      for (int i = 0; i < mLines.size(); i++) {
        RtpTransceiver t = mLines.get(i);
        sections.add(t == null ? rejected(foreignLines.get(i))
            : section(t, offerCodecs(t), t.direction, ice));
      }
      SessionDescription offer =
          new SessionDescription(SessionDescription.Type.OFFER, write(sections));
      post(() -> sdpObserver.onCreateSuccess(offer));
    }
  }

  /**
   * Answers the remote offer's m-lines in order: each direction is the reverse of the offered one
   * narrowed by the transceiver's; an m-line with no codec this side knows is rejected (port 0).
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    synchronized (this) {
      if (closed) {
        return;
      }
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        String error = "CreateAnswer called in wrong state: " + signalingState;
        post(() -> sdpObserver.onCreateFailure(error));
        return;
      }
      String[] ice = iceCredentials(remoteRestartedIce);
      RtpTransceiverDirection sessionDirection = remote.sessionDirection();
      List<List<String>> sections = new ArrayList<>();
      for (int i = 0; i < remote.sections.size(); i++) {
        Sdp.Section offered = remote.sections.get(i);
        RtpTransceiver t = mLines.get(i);
        List<String[]> codecs = new ArrayList<>();
        for (String pt : offered.formats()) {
          String map = offered.rtpmap(pt);
          if (map != null && Sdp.supported(offered.kind(), map)) {
            codecs.add(new String[] {pt, map, offered.fmtp(pt)});
          }
        }
        if (t == null || offered.port() == 0 || codecs.isEmpty()) {
          sections.add(rejected(offered));
        } else {
          RtpTransceiverDirection d =
              Sdp.narrow(Sdp.reverse(offered.direction(sessionDirection)), t.direction);
          sections.add(section(t, codecs, d, ice));
        }
      }
      SessionDescription answer =
          new SessionDescription(SessionDescription.Type.ANSWER, write(sections));
      post(() -> sdpObserver.onCreateSuccess(answer));
    }
  }

  /** Applies the description, then gathers a host candidate and, once remote is set, connects. */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (this) {
      if (closed) {
        return;
      }
      boolean offer = description.type == SessionDescription.Type.OFFER;
      if (offer ? signalingState != SignalingState.STABLE
              && signalingState != SignalingState.HAVE_LOCAL_OFFER
          : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        failSet(sdpObserver, "SetLocalDescription called in wrong state: " + signalingState);
        return;
      }
      Sdp sdp = Sdp.parse(description.description);
      RtpTransceiverDirection sessionDirection = sdp.sessionDirection();
      for (int i = 0; i < sdp.sections.size(); i++) {
        Sdp.Section s = sdp.sections.get(i);
        RtpTransceiver t = transceiverFor(s.mid(), i);
        if (t != null) {
          t.localDirection = s.port() == 0 ? null : s.direction(sessionDirection);
          if (s.port() != 0) {
            t.codecs = s.codecs();
          }
        }
      }
      String oldUfrag = local == null ? null : local.ufrag();
      if (!Objects.equals(oldUfrag, sdp.ufrag())) {
        remoteSinceLocalUfrag = false;
      }
      if (!offer) {
        remoteRestartedIce = false;
      }
      String firstMid = null;
      for (Sdp.Section s : sdp.sections) {
        if (s.port() != 0 && firstMid == null) {
          firstMid = s.mid();
        }
      }
      String candidate = "candidate:" + (1 + RANDOM.nextInt(999999999))
          + " 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0";
      local = sdp.withHostCandidate(candidatePort, candidate);
      localType = description.type;
      setSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      post(sdpObserver::onSetSuccess);

      int round = ++gatheringRound;
      gatheringState = IceGatheringState.GATHERING;
      IceCandidate iceCandidate = new IceCandidate(firstMid, 0, candidate);
      post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
      post(() -> observer.onIceCandidate(iceCandidate));
      factory.schedule(() -> {
        synchronized (this) {
          if (closed || round != gatheringRound) {
            return;
          }
          gatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      }, GATHERING_MS);

      updateFlows();
      maybeConnect();
    }
  }

  /**
   * Applies the far side's description. Each m-line on which the far side starts to send fires
   * onAddTrack with the receiver and the stream its track is in.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (this) {
      if (closed) {
        return;
      }
      boolean offer = description.type == SessionDescription.Type.OFFER;
      if (offer ? signalingState != SignalingState.STABLE
              && signalingState != SignalingState.HAVE_REMOTE_OFFER
          : signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        failSet(sdpObserver, "SetRemoteDescription called in wrong state: " + signalingState);
        return;
      }
      Sdp sdp = Sdp.parse(description.description);
      if (sdp.sections.isEmpty()) {
        failSet(sdpObserver, "SetRemoteDescription: the description has no m-line");
        return;
      }
      if (offer) {
        remoteRestartedIce = remote != null && !Objects.equals(remote.ufrag(), sdp.ufrag());
        associate(sdp);
      }
      RtpTransceiverDirection sessionDirection = sdp.sessionDirection();
      List<Runnable> added = new ArrayList<>();
      for (int i = 0; i < sdp.sections.size(); i++) {
        Sdp.Section s = sdp.sections.get(i);
        RtpTransceiver t = offer ? mLines.get(i)
            : i < local.sections.size() ? transceiverFor(local.sections.get(i).mid(), i) : null;
        if (t == null) {
          continue;
        }
        boolean wasSending = Sdp.sends(t.remoteDirection);
        t.remoteDirection = s.port() == 0 ? null : s.direction(sessionDirection);
        t.remoteSsrc = s.ssrc();
        if (!wasSending && Sdp.sends(t.remoteDirection)) {
          RtpReceiver receiver = t.receiver;
          MediaStream[] streams = {remoteStream(s.msidStream(), receiver.track())};
          added.add(() -> observer.onAddTrack(receiver, streams));
        }
      }
      remote = sdp;
      remoteType = description.type;
      remoteSinceLocalUfrag = true;
      setSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      for (Runnable r : added) {
        post(r);
      }
      post(sdpObserver::onSetSuccess);
      updateFlows();
      maybeConnect();
    }
  }

  /** Delivers a report with the inbound and outbound audio RTP entries, counts so far. */
  public void getStats(RTCStatsCollectorCallback callback) {
    synchronized (this) {
      if (closed) {
        return;
      }
      updateFlows();
      double now = System.currentTimeMillis() * 1000.0;
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      RtpTransceiver audio = audioLine();
      if (audio != null) {
        long sent = outNanos / PACKET_NANOS;
        long received = inNanos / PACKET_NANOS;
        long inSsrc = audio.remoteSsrc != 0 ? audio.remoteSsrc : audio.sender.ssrc + 1;

        Map<String, Object> in = new LinkedHashMap<>();
        in.put("ssrc", inSsrc);
        in.put("kind", "audio");
        in.put("packetsReceived", received);
        in.put("bytesReceived", received * PACKET_BYTES);
        in.put("packetsLost", 0);
        in.put("jitter", 0.0);
        in.put("fractionLost", 0.0);
        String inId = "RTCInboundRTPAudioStream_" + inSsrc;
        stats.put(inId, new RTCStats(now, "inbound-rtp", inId, in));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ssrc", audio.sender.ssrc);
        out.put("kind", "audio");
        out.put("packetsSent", sent);
        out.put("bytesSent", sent * PACKET_BYTES);
        String outId = "RTCOutboundRTPAudioStream_" + audio.sender.ssrc;
        stats.put(outId, new RTCStats(now, "outbound-rtp", outId, out));
      }
      RTCStatsReport report = new RTCStatsReport(now, stats);
      post(() -> callback.onStatsDelivered(report));
    }
  }

  /** Closes the connection: media stops and no callback follows. */
  public void dispose() {
    List<RtpTransceiver> all;
    synchronized (this) {
      if (closed) {
        return;
      }
      updateFlows();
      closed = true;
      iceState = IceConnectionState.CLOSED;
      signalingState = SignalingState.CLOSED;
      all = new ArrayList<>(transceivers);
    }
    if (frameTask != null) {
      frameTask.cancel(false);
    }
    LIVE.remove(this);
    for (RtpTransceiver t : all) {
      MediaStreamTrack track = t.sender.track;
      if (track != null) {
        track.removeSender(this);
      }
    }
  }

  // ---- used by the other stand-in classes ----

  /** A local track was enabled or disabled. */
  synchronized void mediaChanged() {
    updateFlows();
  }

  /** Whether audio can be sent on that transceiver now (for DTMF). */
  synchronized boolean canSendAudio(RtpTransceiver t) {
    return !closed && connected() && Sdp.sends(t.localDirection);
  }

  void dtmfInserted(DtmfSender.Sent sent) {
    dtmfSent.add(sent);
  }

  // ---- inside ----

  /** Queues a callback on the signaling thread; it is dropped if the connection is closed by then. */
  private void post(Runnable callback) {
    factory.post(() -> {
      synchronized (this) {
        if (closed) {
          return;
        }
      }
      callback.run();
    });
  }

  private void failSet(SdpObserver sdpObserver, String error) {
    post(() -> sdpObserver.onSetFailure(error));
  }

  private void setSignalingState(SignalingState state) {
    if (signalingState != state) {
      signalingState = state;
      post(() -> observer.onSignalingChange(state));
    }
  }

  private void setIceState(IceConnectionState state) {
    iceState = state;
    updateFlows();
    post(() -> observer.onIceConnectionChange(state));
  }

  private boolean connected() {
    return iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
  }

  /**
   * Starts ICE checks once both descriptions are set: the first time, or after a failure once new
   * local credentials and a later remote description are in place (an ICE restart).
   */
  private void maybeConnect() {
    if (local == null || remote == null) {
      return;
    }
    boolean restart = (iceState == IceConnectionState.FAILED
        || iceState == IceConnectionState.DISCONNECTED)
        && remoteSinceLocalUfrag && !Objects.equals(local.ufrag(), failedUfrag);
    if (iceState != IceConnectionState.NEW && !restart) {
      return;
    }
    int round = ++iceRound;
    setIceState(IceConnectionState.CHECKING);
    factory.schedule(() -> {
      synchronized (this) {
        if (!closed && round == iceRound) {
          setIceState(IceConnectionState.CONNECTED);
        }
      }
    }, CHECKING_MS);
  }

  /** Adds up the time audio flowed each way; called before any change that can stop or start it. */
  private void updateFlows() {
    long now = System.nanoTime();
    RtpTransceiver audio = audioLine();
    boolean on = !closed && connected() && audio != null;
    MediaStreamTrack track = audio == null ? null : audio.sender.track;
    boolean out = on && Sdp.sends(audio.localDirection) && track != null && track.enabled();
    boolean in = on && Sdp.sends(audio.remoteDirection);
    if (outSince >= 0) {
      outNanos += now - outSince;
    }
    if (inSince >= 0) {
      inNanos += now - inSince;
    }
    outSince = out ? now : -1;
    inSince = in ? now : -1;
  }

  /** The first audio m-line's transceiver, or null. */
  private RtpTransceiver audioLine() {
    for (RtpTransceiver t : mLines) {
      if (t != null && t.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
        return t;
      }
    }
    return null;
  }

  private void deliverRemoteFrames() {
    List<VideoTrack> tracks = new ArrayList<>();
    synchronized (this) {
      if (closed || !connected()) {
        return;
      }
      for (RtpTransceiver t : transceivers) {
        if (t.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) && Sdp.sends(t.remoteDirection)) {
          tracks.add((VideoTrack) t.receiver.track());
        }
      }
    }
    VideoFrame frame = new VideoFrame(REMOTE_WIDTH, REMOTE_HEIGHT);
    for (VideoTrack track : tracks) {
      track.deliver(frame);
    }
  }

  private RtpTransceiver newTransceiver(String kind, RtpTransceiverDirection direction) {
    RtpTransceiver t = new RtpTransceiver(this, kind, direction, ++transceiverCount);
    transceivers.add(t);
    return t;
  }

  private void applyOfferToReceive(MediaConstraints constraints, String kind, String key) {
    String value = constraints.find(key);
    if (value == null) {
      return;
    }
    boolean any = false;
    for (RtpTransceiver t : transceivers) {
      if (t.kind.equals(kind)) {
        any = true;
        if (value.equals("false")) {
          t.direction = Sdp.of(Sdp.sends(t.direction), false);
        }
      }
    }
    if (!any && value.equals("true")) {
      newTransceiver(kind, RtpTransceiverDirection.RECV_ONLY);
    }
  }

  /**
   * Matches the remote offer's m-lines to transceivers: by mid, else by position and kind, else a
   * transceiver of the kind not yet in a description, else a new receive-only one.
   */
  private void associate(Sdp offer) {
    List<RtpTransceiver> lines = new ArrayList<>();
    foreignLines.clear();
    for (int i = 0; i < offer.sections.size(); i++) {
      Sdp.Section s = offer.sections.get(i);
      String kind = s.kind();
      String mid = s.mid() != null ? s.mid() : String.valueOf(i);
      RtpTransceiver match = null;
      if (kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
          || kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
        for (RtpTransceiver t : transceivers) {
          if (mid.equals(t.mid) && kind.equals(t.kind)) {
            match = t;
          }
        }
        if (match == null && s.mid() == null && i < mLines.size() && mLines.get(i) != null
            && kind.equals(mLines.get(i).kind)) {
          match = mLines.get(i);
        }
        if (match == null) {
          for (RtpTransceiver t : transceivers) {
            if (t.mid == null && kind.equals(t.kind)) {
              match = t;
              break;
            }
          }
        }
        if (match == null && s.port() != 0) {
          match = newTransceiver(kind, RtpTransceiverDirection.RECV_ONLY);
        }
      }
      if (match == null) {
        foreignLines.put(i, s);
      } else {
        match.mid = mid;
      }
      lines.add(match);
    }
    for (RtpTransceiver t : mLines) {
      if (t != null && !lines.contains(t)) {
        lines.add(t);
      }
    }
    mLines.clear();
    mLines.addAll(lines);
  }

  /** The transceiver with that mid, else the one at that m-line index. */
  private RtpTransceiver transceiverFor(String mid, int index) {
    for (RtpTransceiver t : transceivers) {
      if (mid != null && mid.equals(t.mid)) {
        return t;
      }
    }
    return index < mLines.size() ? mLines.get(index) : null;
  }

  private MediaStream remoteStream(String id, MediaStreamTrack track) {
    String key = id == null || id.equals("-") ? "default" : id;
    MediaStream stream = remoteStreams.computeIfAbsent(key, MediaStream::new);
    if (track instanceof VideoTrack) {
      stream.addTrack((VideoTrack) track);
    } else {
      stream.addTrack((AudioTrack) track);
    }
    return stream;
  }

  private String freeMid() {
    for (int n = 0; ; n++) {
      boolean used = false;
      for (RtpTransceiver t : transceivers) {
        used |= String.valueOf(n).equals(t.mid);
      }
      for (Sdp.Section s : foreignLines.values()) {
        used |= String.valueOf(n).equals(s.mid());
      }
      if (!used) {
        return String.valueOf(n);
      }
    }
  }

  /** The current local ICE user fragment and password, or new ones. */
  private String[] iceCredentials(boolean restart) {
    if (!restart && local != null && local.ufrag() != null && local.icePwd() != null) {
      return new String[] {local.ufrag(), local.icePwd()};
    }
    return new String[] {random(4), random(24)};
  }

  /** The codecs last negotiated on the m-line, with their payload types, then the other ones. */
  private static List<String[]> offerCodecs(RtpTransceiver t) {
    List<String[]> codecs = new ArrayList<>(t.codecs);
    for (String[] codec : Sdp.codecs(t.kind)) {
      boolean taken = false;
      for (String[] used : t.codecs) {
        taken |= used[0].equals(codec[0])
            || used[1].split("/")[0].equalsIgnoreCase(codec[1].split("/")[0]);
      }
      if (!taken) {
        codecs.add(codec);
      }
    }
    return codecs;
  }

  private List<String> section(
      RtpTransceiver t, List<String[]> codecs, RtpTransceiverDirection direction, String[] ice) {
    StringBuilder m = new StringBuilder("m=" + t.kind + " 9 UDP/TLS/RTP/SAVPF");
    for (String[] codec : codecs) {
      m.append(' ').append(codec[0]);
    }
    List<String> lines = new ArrayList<>();
    lines.add(m.toString());
    lines.add("c=IN IP4 0.0.0.0");
    lines.add("a=ice-ufrag:" + ice[0]);
    lines.add("a=ice-pwd:" + ice[1]);
    lines.add("a=mid:" + t.mid);
    lines.add("a=" + Sdp.attribute(direction));
    lines.add("a=rtcp-mux");
    MediaStreamTrack track = t.sender.track;
    boolean sending = track != null && Sdp.sends(direction);
    if (sending) {
      List<String> streams = t.sender.streamIds;
      lines.add("a=msid:" + (streams.isEmpty() ? "-" : streams.get(0)) + " " + track.id());
    }
    for (String[] codec : codecs) {
      lines.add("a=rtpmap:" + codec[0] + " " + codec[1]);
      if (codec.length > 2 && codec[2] != null) {
        lines.add("a=fmtp:" + codec[0] + " " + codec[2]);
      }
    }
    if (sending) {
      lines.add("a=ssrc:" + t.sender.ssrc + " cname:" + cname);
    }
    return lines;
  }

  private static List<String> rejected(Sdp.Section s) {
    List<String> lines = new ArrayList<>();
    lines.add("m=" + s.kind() + " 0 " + s.proto() + " " + String.join(" ", s.formats()));
    lines.add("c=IN IP4 0.0.0.0");
    if (s.mid() != null) {
      lines.add("a=mid:" + s.mid());
    }
    lines.add("a=inactive");
    return lines;
  }

  private String write(List<List<String>> sections) {
    List<String> lines = new ArrayList<>();
    lines.add("v=0");
    lines.add("o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1");
    lines.add("s=-");
    lines.add("t=0 0");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    for (List<String> s : sections) {
      String mid = Sdp.attr(s, "mid");
      if (mid != null && !s.get(0).split(" ")[1].equals("0")) {
        bundle.append(' ').append(mid);
      }
    }
    lines.add(bundle.toString());
    for (List<String> s : sections) {
      lines.addAll(s);
    }
    return Sdp.join(lines);
  }

  private static String random(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
    }
    return sb.toString();
  }
}

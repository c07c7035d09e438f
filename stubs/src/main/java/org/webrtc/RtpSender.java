// Stand-in for the WebRTC Android library: the sending half of a transceiver.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RtpSender {
  private static final Random RANDOM = new Random();

  private final RtpTransceiver transceiver;
  private final DtmfSender dtmf;
  final long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
  volatile MediaStreamTrack track;
  volatile List<String> streamIds = new ArrayList<>();
  volatile boolean hadTrack;

  RtpSender(PeerConnection pc, RtpTransceiver transceiver) {
    this.transceiver = transceiver;
    this.dtmf = transceiver.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
        ? new DtmfSender(pc, transceiver) : null;
  }

  /** The track id, or the SSRC while no track is set. */
  public String id() {
    MediaStreamTrack t = track;
    return t != null ? t.id() : String.valueOf(ssrc);
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** The DTMF sender for an audio sender; null for video. */
  public DtmfSender dtmf() {
    return dtmf;
  }

  /** A fresh copy: the codecs of the current local description and one encoding. */
  public RtpParameters getParameters() {
    List<RtpParameters.Codec> codecs = new ArrayList<>();
    for (String[] codec : transceiver.codecs) {
      String[] parts = codec[1].split("/");
      codecs.add(new RtpParameters.Codec(Integer.parseInt(codec[0]), parts[0],
          parts.length > 1 ? Integer.valueOf(parts[1]) : null));
    }
    List<RtpParameters.Encoding> encodings = new ArrayList<>();
    encodings.add(new RtpParameters.Encoding(ssrc));
    return new RtpParameters(codecs, encodings);
  }

  void setTrack(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = new ArrayList<>(streamIds);
    this.hadTrack = true;
  }
}

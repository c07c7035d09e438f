// Stand-in for the WebRTC Android library: a transceiver, one m-line of the session. Its wanted
// direction is set by the project; what the last local and remote descriptions said is kept by
// the PeerConnection stand-in in the package fields below.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  final String kind;
  final RtpSender sender;
  final RtpReceiver receiver;
  volatile RtpTransceiverDirection direction;
  // Written under the PeerConnection's lock.
  volatile String mid;
  /** Direction in the current local description; null while not in it or rejected. */
  RtpTransceiverDirection localDirection;
  /** Direction in the current remote description; null while not in it or rejected. */
  RtpTransceiverDirection remoteDirection;
  /** Payload type, rtpmap and fmtp of each codec the last accepting local description had. */
  List<String[]> codecs = new ArrayList<>();
  long remoteSsrc;

  RtpTransceiver(PeerConnection pc, String kind, RtpTransceiverDirection direction, int number) {
    this.kind = kind;
    this.direction = direction;
    this.sender = new RtpSender(pc, this);
    MediaStreamTrack remoteTrack = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
        ? new AudioTrack("remote_audio_" + number) : new VideoTrack("remote_video_" + number);
    this.receiver = new RtpReceiver("receiver_" + kind + "_" + number, remoteTrack);
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }
}

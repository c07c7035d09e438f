// Stand-in for the WebRTC Android library: the receiving half of a transceiver, with its track.
package org.webrtc;

public class RtpReceiver {
  private final String id;
  private final MediaStreamTrack track;

  RtpReceiver(String id, MediaStreamTrack track) {
    this.id = id;
    this.track = track;
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }
}

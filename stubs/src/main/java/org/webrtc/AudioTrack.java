// Stand-in for the WebRTC Android library: an audio track. No audio is played or captured.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(AUDIO_TRACK_KIND, id);
  }
}

// Stand-in for the WebRTC Android library: an audio source (the microphone). Nothing is captured.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {
  }
}

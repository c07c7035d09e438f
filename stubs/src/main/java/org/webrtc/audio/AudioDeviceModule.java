// Stand-in for the WebRTC Android library: the audio device module type the factory takes.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}

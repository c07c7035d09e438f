// Stand-in for the WebRTC Android library: a receiver of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}

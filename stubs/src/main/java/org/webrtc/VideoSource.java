// Stand-in for the WebRTC Android library: a video source. Frames a capturer hands to its
// CapturerObserver go to every track made from this source.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) {
        track.deliver(frame);
      }
    }
  };

  VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /** For runs: the screencast flag the source was made with. */
  public boolean isScreencast() {
    return isScreencast;
  }

  @Override
  public void dispose() {
    tracks.clear();
    super.dispose();
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }
}

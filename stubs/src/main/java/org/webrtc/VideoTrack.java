// Stand-in for the WebRTC Android library: a video track. While enabled it passes the frames it
// gets (from its source or, for a received track, from the peer connection) to its sinks; a
// disabled track passes none.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(VIDEO_TRACK_KIND, id);
  }

  public void addSink(VideoSink sink) {
    if (!sinks.contains(sink)) {
      sinks.add(sink);
    }
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }

  void deliver(VideoFrame frame) {
    if (!enabled() || isDisposed()) {
      return;
    }
    for (VideoSink sink : sinks) {
      sink.onFrame(frame);
    }
  }
}

// Stand-in for the WebRTC Android library: a stream grouping received tracks, as onAddTrack gives.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Received tracks sit in plain Java lists that refuse duplicates, and dispose only empties them.
 */
public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public boolean addTrack(AudioTrack track) {
    return !audioTracks.contains(track) && audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    return !videoTracks.contains(track) && videoTracks.add(track);
  }

  public boolean removeTrack(VideoTrack track) {
    return videoTracks.remove(track);
  }

  public void dispose() {
    audioTracks.clear();
    videoTracks.clear();
  }

  @Override
  public String toString() {
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}

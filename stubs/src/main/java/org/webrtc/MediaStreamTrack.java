// Stand-in for the WebRTC Android library: a media track (local or received). Enabling or
// disabling a local track tells the peer connections that send it, for their statistics.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State { LIVE, ENDED }

  private final String id;
  private final String kind;
  private final List<PeerConnection> senders = new CopyOnWriteArrayList<>();
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String kind, String id) {
    this.kind = kind;
    this.id = id;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public State state() {
    return disposed ? State.ENDED : State.LIVE;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    for (PeerConnection pc : senders) {
      pc.mediaChanged();
    }
    return true;
  }

  public void dispose() {
    disposed = true;
  }

  boolean isDisposed() {
    return disposed;
  }

  void addSender(PeerConnection pc) {
    if (!senders.contains(pc)) {
      senders.add(pc);
    }
  }

  void removeSender(PeerConnection pc) {
    senders.remove(pc);
  }
}

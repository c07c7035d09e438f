// Stand-in for the WebRTC Android library: receives a statistics report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}

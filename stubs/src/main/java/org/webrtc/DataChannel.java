// Stand-in for the WebRTC Android library: the data channel type of PeerConnection.Observer.
// None is ever opened.
package org.webrtc;

public class DataChannel {
  DataChannel() {
  }
}

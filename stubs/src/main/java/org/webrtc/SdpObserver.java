// Stand-in for the WebRTC Android library: results of creating and setting descriptions.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}

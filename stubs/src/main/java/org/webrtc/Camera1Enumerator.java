// Stand-in for the WebRTC Android library: the device's cameras, one back and one front.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  private static final String BACK = "Camera 0, Facing back, Orientation 90";
  private static final String FRONT = "Camera 1, Facing front, Orientation 270";

  @Override
  public String[] getDeviceNames() {
    return new String[] {BACK, FRONT};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return BACK.equals(deviceName);
  }

  /** A capturer for a listed camera; null for any other name. */
  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
      return null;
    }
    return new Camera1Capturer(this, deviceName, eventsHandler);
  }
}

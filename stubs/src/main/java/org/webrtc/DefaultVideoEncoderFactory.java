// Stand-in for the WebRTC Android library: the hardware-capable encoder factory, a plain holder.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final EglBase.Context eglContext;
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.eglContext = eglContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }

  /** For runs: the EGL context given. */
  public EglBase.Context getEglContext() {
    return eglContext;
  }

  /** For runs: the Intel VP8 encoder flag given. */
  public boolean isIntelVp8EncoderEnabled() {
    return enableIntelVp8Encoder;
  }

  /** For runs: the H.264 high profile flag given. */
  public boolean isH264HighProfileEnabled() {
    return enableH264HighProfile;
  }
}

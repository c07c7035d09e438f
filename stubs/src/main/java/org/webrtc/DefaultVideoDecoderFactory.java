// Stand-in for the WebRTC Android library: the hardware-capable decoder factory, a plain holder.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private final EglBase.Context eglContext;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    this.eglContext = eglContext;
  }

  /** For runs: the EGL context given. */
  public EglBase.Context getEglContext() {
    return eglContext;
  }
}

// Stand-in for the WebRTC Android library: the hardware-capable decoder factory, a plain holder.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
  }
}

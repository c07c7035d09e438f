// Stand-in for the WebRTC Android library: an EGL context holder. No EGL is used.
package org.webrtc;

public class EglBase {
  public interface Context {
  }

  private final Context context = new Context() {
  };

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
  }
}

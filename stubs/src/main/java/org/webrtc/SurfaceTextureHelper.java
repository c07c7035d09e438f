// Stand-in for the WebRTC Android library: owns the camera thread a capturer runs on. No
// SurfaceTexture is made.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SurfaceTextureHelper {
  private final ScheduledExecutorService thread;

  private SurfaceTextureHelper(String threadName) {
    thread = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, threadName);
      t.setDaemon(true);
      return t;
    });
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    thread.shutdown();
  }

  ScheduledExecutorService thread() {
    return thread;
  }
}

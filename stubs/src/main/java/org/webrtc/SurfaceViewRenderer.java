// Stand-in for the WebRTC Android library: a SurfaceView that shows video frames. Nothing is
// drawn; it counts the frames it gets while initialized and keeps its mirror and scaling.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicLong;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final AtomicLong frameCount = new AtomicLong();
  private volatile boolean initialized;
  private volatile RendererCommon.RendererEvents events;
  private volatile boolean mirror;
  private volatile RendererCommon.ScalingType scalingType =
      RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Throws IllegalStateException when already initialized and not released. */
  public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    if (initialized) {
      throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
    }
    this.events = events;
    initialized = true;
  }

  public synchronized void release() {
    initialized = false;
    events = null;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  /** Counts the frame if initialized; frames before init or after release are dropped. */
  @Override
  public void onFrame(VideoFrame frame) {
    if (!initialized) {
      return;
    }
    RendererCommon.RendererEvents listener = events;
    if (frameCount.incrementAndGet() == 1 && listener != null) {
      listener.onFirstFrameRendered();
    }
  }

  /** For runs: frames received while initialized, since construction. */
  public long getFrameCount() {
    return frameCount.get();
  }

  /** For runs: the last mirror setting. */
  public boolean isMirror() {
    return mirror;
  }

  /** For runs: the last scaling type set. */
  public RendererCommon.ScalingType getScalingType() {
    return scalingType;
  }

  /** For runs: whether init was called and release was not since. */
  public boolean isInitialized() {
    return initialized;
  }

}

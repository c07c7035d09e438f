// Stand-in for the WebRTC Android library: a camera capturer. On the SurfaceTextureHelper's
// thread it "opens" the camera, then hands frames of the asked size at the asked rate to its
// CapturerObserver until stopped (a second startCapture only changes the format). Camera events
// go to the CameraEventsHandler on that thread.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Camera1Capturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler events;
  // Used on the camera thread only, except cameraName which runs may read.
  private volatile String cameraName;
  private SurfaceTextureHelper helper;
  private CapturerObserver observer;
  private ScheduledFuture<?> frames;
  private boolean firstFrame;

  Camera1Capturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler events) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
    this.events = events;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
      CapturerObserver capturerObserver) {
    this.helper = surfaceTextureHelper;
    this.observer = capturerObserver;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    if (helper == null) {
      throw new IllegalStateException("CameraCapturer must be initialized before startCapture.");
    }
    helper.thread().execute(() -> {
      if (frames != null) {
        // already open: only the format changes
        frames.cancel(false);
      } else {
        if (events != null) {
          events.onCameraOpening(cameraName);
        }
        observer.onCapturerStarted(true);
        firstFrame = true;
      }
      long periodMs = 1000 / Math.max(1, framerate);
      frames = helper.thread().scheduleAtFixedRate(
          () -> captureFrame(width, height), 0, periodMs, TimeUnit.MILLISECONDS);
    });
  }

  /** Returns once the camera is closed. */
  @Override
  public void stopCapture() throws InterruptedException {
    if (helper == null) {
      return;
    }
    try {
      helper.thread().submit(this::close).get();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  @Override
  public void dispose() {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** Moves to the next camera; fails when the camera is not running. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    if (helper == null) {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchError("Camera is not running.");
      }
      return;
    }
    helper.thread().execute(() -> {
      if (frames == null) {
        if (switchEventsHandler != null) {
          switchEventsHandler.onCameraSwitchError("Camera is not running.");
        }
        return;
      }
      String[] names = enumerator.getDeviceNames();
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(cameraName)) {
          cameraName = names[(i + 1) % names.length];
          break;
        }
      }
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
      }
    });
  }

  private void captureFrame(int width, int height) {
    if (firstFrame) {
      firstFrame = false;
      if (events != null) {
        events.onFirstFrameAvailable();
      }
    }
    observer.onFrameCaptured(new VideoFrame(width, height));
  }

  private void close() {
    if (frames == null) {
      return;
    }
    frames.cancel(false);
    frames = null;
    observer.onCapturerStopped();
    if (events != null) {
      events.onCameraClosed();
    }
  }
}

// Stand-in for the WebRTC Android library: the factory of sources, tracks and peer connections.
// Builder settings are plain holders. Each factory owns one signaling thread, on which every
// callback of its peer connections runs in order, and one worker thread that delivers received
// video frames.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final List<PeerConnectionFactory> LIVE = new CopyOnWriteArrayList<>();
  private static volatile InitializationOptions initializationOptions;

  public static class Options {
  }

  public static class InitializationOptions {
    final Context context;

    private InitializationOptions(Context context) {
      this.context = context;
    }

    public static Builder builder(Context context) {
      return new Builder(context);
    }

    public static class Builder {
      private final Context context;

      private Builder(Context context) {
        this.context = context;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(context);
      }
    }
  }

  public static void initialize(InitializationOptions options) {
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Options options;
    private AudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;

    private Builder() {
    }

    public Builder setOptions(Options options) {
      this.options = options;
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) {
      this.encoderFactory = encoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
      this.decoderFactory = decoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
            + "creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(this);
    }
  }

  private final VideoEncoderFactory encoderFactory;
  private final ScheduledExecutorService signaling;
  private final ScheduledExecutorService worker;

  private PeerConnectionFactory(Builder b) {
    encoderFactory = b.encoderFactory;
    int n = COUNT.incrementAndGet();
    signaling = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "signaling_thread_" + n));
    worker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "worker_thread_" + n));
    LIVE.add(this);
  }

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    // The constraints are ignored and the source holds nothing, whereas the library builds a
    // native audio source from them.
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    // The source argument is ignored here; in the library the track is created from that source
    // and carries its audio.
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.addTrack(track);
    return track;
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
      MediaConstraints constraints, PeerConnection.Observer observer) {
    return new PeerConnection(this, configuration, observer);
  }

  public void dispose() {
    LIVE.remove(this);
    // Only the two threads stop here; the library also frees its native factory.
    signaling.shutdown();
    worker.shutdown();
  }

  /**
   * Does nothing in this stub; the library stops capturing its internal trace events.
   */
  public static void stopInternalTracingCapture() {
  }

  /**
   * Does nothing in this stub; the library shuts down its internal tracer.
   */
  public static void shutdownInternalTracer() {
  }

  /** For runs: factories created and not disposed, oldest first. */
  public static List<PeerConnectionFactory> getLive() {
    return new ArrayList<>(LIVE);
  }

  /** For runs: the video encoder factory given to the builder. */
  public VideoEncoderFactory getVideoEncoderFactory() {
    return encoderFactory;
  }

  /** Runs a task on the signaling thread after the ones already queued; dropped once disposed. */
  void post(Runnable task) {
    schedule(task, 0);
  }

  void schedule(Runnable task, long delayMs) {
    try {
      signaling.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      // disposed: the library no longer calls back
    }
  }

  /** Runs a task on the worker thread every periodMs; null once disposed. */
  ScheduledFuture<?> repeat(Runnable task, long periodMs) {
    try {
      return worker.scheduleAtFixedRate(task, periodMs, periodMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      return null;
    }
  }
}

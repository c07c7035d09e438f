// Stand-in for the WebRTC Android library: the Java audio device module, a plain holder of its
// builder settings. No audio device is opened, so the error callbacks are kept but never called.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {

  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

  public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private boolean hardwareEchoCanceler = true;
    private boolean hardwareNoiseSuppressor = true;
    private AudioRecordErrorCallback recordErrorCallback;
    private AudioTrackErrorCallback trackErrorCallback;

    private Builder() {
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      hardwareEchoCanceler = use;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      hardwareNoiseSuppressor = use;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      recordErrorCallback = callback;
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
      trackErrorCallback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  private final boolean hardwareEchoCanceler;
  private final boolean hardwareNoiseSuppressor;
  private final AudioRecordErrorCallback recordErrorCallback;
  private final AudioTrackErrorCallback trackErrorCallback;
  private volatile boolean released;

  private JavaAudioDeviceModule(Builder b) {
    hardwareEchoCanceler = b.hardwareEchoCanceler;
    hardwareNoiseSuppressor = b.hardwareNoiseSuppressor;
    recordErrorCallback = b.recordErrorCallback;
    trackErrorCallback = b.trackErrorCallback;
  }

  @Override
  public void release() {
    released = true;
  }

  /** For runs: whether the hardware echo canceler was asked for. */
  public boolean usesHardwareAcousticEchoCanceler() {
    return hardwareEchoCanceler;
  }

  /** For runs: whether the hardware noise suppressor was asked for. */
  public boolean usesHardwareNoiseSuppressor() {
    return hardwareNoiseSuppressor;
  }

  /** For runs: the record error callback that was set, or null. */
  public AudioRecordErrorCallback getAudioRecordErrorCallback() {
    return recordErrorCallback;
  }

  /** For runs: the track error callback that was set, or null. */
  public AudioTrackErrorCallback getAudioTrackErrorCallback() {
    return trackErrorCallback;
  }

  /** For runs: whether release() was called. */
  public boolean isReleased() {
    return released;
  }
}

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

  /**
   * The context is ignored in this stub, while the library's builder keeps it to reach Android's
   * audio services.
   */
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

  /**
   * The builder's settings are dropped here, unlike the library, which applies them to the audio
   * input and output it creates.
   */
  private JavaAudioDeviceModule(Builder b) {
  }

  /**
   * Does nothing in this stub; the library's release frees its native audio module.
   */
  @Override
  public void release() {
  }
}

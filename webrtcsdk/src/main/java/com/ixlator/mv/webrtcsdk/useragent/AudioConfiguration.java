/*
 * Plain holder for four audio processing switches (echo cancellation, automatic gain control,
 * high-pass filter and noise suppression), each with a getter and setter.
 */
package com.ixlator.mv.webrtcsdk.useragent;

public class AudioConfiguration {

    private boolean audioEchoCancellation;
    private boolean audioAutoGainControl;
    private boolean audioHighpassFilter;
    private boolean audioNoiseSuppression;

    /**
     * Leaves all four switches false, the Java default for boolean fields.
     */
    public AudioConfiguration() {
    }

    /**
     * Stores the arguments in the order of the field names, with no checks.
     */
    public AudioConfiguration(boolean audioEchoCancellation, boolean audioAutoGainControl, boolean audioHighpassFilter, boolean audioNoiseSuppression) {
        this.audioEchoCancellation = audioEchoCancellation;
        this.audioAutoGainControl = audioAutoGainControl;
        this.audioHighpassFilter = audioHighpassFilter;
        this.audioNoiseSuppression = audioNoiseSuppression;
    }

    public boolean isAudioEchoCancellation() {
        return audioEchoCancellation;
    }

    public void setAudioEchoCancellation(boolean audioEchoCancellation) {
        this.audioEchoCancellation = audioEchoCancellation;
    }

    public boolean isAudioAutoGainControl() {
        return audioAutoGainControl;
    }

    public void setAudioAutoGainControl(boolean audioAutoGainControl) {
        this.audioAutoGainControl = audioAutoGainControl;
    }

    public boolean isAudioHighpassFilter() {
        return audioHighpassFilter;
    }

    public void setAudioHighpassFilter(boolean audioHighpassFilter) {
        this.audioHighpassFilter = audioHighpassFilter;
    }

    public boolean isAudioNoiseSuppression() {
        return audioNoiseSuppression;
    }

    public void setAudioNoiseSuppression(boolean audioNoiseSuppression) {
        this.audioNoiseSuppression = audioNoiseSuppression;
    }
}

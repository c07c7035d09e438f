/*
 * Holds process-wide SDK settings in a lazily created singleton: redirect handling, DTMF and video
 * options, the local SIP port and an ICE wait period. IxlaTorUA.login calls init to load the
 * version string from resources, and the incoming-call handler reads the redirect settings for
 * every new call.
 */
package com.ixlator.mv.webrtcsdk.useragent;

import android.content.Context;

import com.ixlator.mv.webrtcsdk.R;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.session.DTMFOptions;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;

/**
 * Collection of SDK wide configuration
 */
public final class ACConfiguration {

    /**
     * Static, so version() works without an instance; it keeps this placeholder text until init
     * runs with a Context.
     */
    private static String VERSION = "IxlaTor UA login not called";

    private boolean automaticRedirect;
    private int maxAudioBitRate = -1;
    private VideoConfiguration videoConfiguration;
    /**
     * Defaults to 6000; the getter and setter expose this field under the LocalServerPort name.
     */
    private int localSipPort = 6000;
    private RemoteContact redirectContact;
    private boolean enableRedirect = false;
    private DTMFOptions dtmfOptions;
    private static ACConfiguration instance = null;
    /**
     * Set to 3000 in the constructor; this class does not fix its unit.
     */
    private int iceCandidateWaitPeriod;

    /**
     * Every object field except redirectContact gets a fresh default here, so on a new instance
     * only getRedirectContact returns null.
     */
    private ACConfiguration() {
        iceCandidateWaitPeriod = 3000;
        automaticRedirect = false;
        videoConfiguration = new VideoConfiguration();
        dtmfOptions = new DTMFOptions();
    }

    public void init(Context context) {
        VERSION = context.getString(R.string.version);
        Log.d("ContentValues", "WebRTC SDK version : " + VERSION);
    }

    public static String version() {
        return VERSION;
    }


    public int getIceCandidateWaitPeriod() {
        return iceCandidateWaitPeriod;
    }

    public void setIceCandidateWaitPeriod(int iceCandidateWaitPeriod) {
        this.iceCandidateWaitPeriod = iceCandidateWaitPeriod;
    }

    /**
     * Synchronized lazy creation gives one instance even when first reached from several threads;
     * init is separate and must still be called.
     */
    public static synchronized ACConfiguration getConfiguration() {
        if (instance == null) {
            instance = new ACConfiguration();
        }
        return instance;
    }

    private int getMaxAudioBitRate() {
        return maxAudioBitRate;
    }

    private void setMaxAudioBitRate(int maxAudioBitRate) {
        this.maxAudioBitRate = maxAudioBitRate;
    }

    public VideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    /**
     * Port to listen for local user agent
     */
    public int getLocalServerPort() {
        return localSipPort;
    }

    public void setLocalServerPort(int localServerPort) {
        this.localSipPort = localServerPort;
    }

    public DTMFOptions getDtmfOptions() {
        return dtmfOptions;
    }

    public void setDtmfOptions(DTMFOptions dtmfOptions) {
        this.dtmfOptions = dtmfOptions;
    }

    /**
     * Always do a call on the redirect response
     * @return call automatically on redirect
     */
    public boolean getAutomaticCallOnRedirect() {
        return automaticRedirect;
    }

    /**
     * Always do a call on the redirect response
     * @param automaticRedirect true always do a call on the redirect response
     */
    public void setAutomaticCallOnRedirect(boolean automaticRedirect) {
        this.automaticRedirect = automaticRedirect;
    }

    public RemoteContact getRedirectContact() {
        return redirectContact;
    }

    public boolean getRedirectEnabled() {
        return enableRedirect;
    }

    /**
     * Define where to redirect the next incoming call
     * @param redirect set true to enable redirect
     * @param redirectContact set remote contact to redirect to
     */
    public void setRedirect(boolean redirect, RemoteContact redirectContact) {
        // Both values are replaced together. When redirect is true the contact must be non-null,
        // because the incoming-call handler reads its user name before redirecting.
        this.enableRedirect = redirect;
        this.redirectContact = redirectContact;
    }
}

package com.ixlator.mv.webrtcsdk.audio;

import java.util.List;

/**
 * Callbacks come synchronously from the manager and its receiver; within one route update,
 * currentAudioRouteChanged may arrive before audioRoutesChanged.
 */
public interface WebRTCAudioRouteListener {
    /**
     * This is the current audio route that also is configured into the
     * {@link android.media.AudioManager}.
     *
     * @param audioRoute Current audio route
     */
    void currentAudioRouteChanged(WebRTCAudioManager.AudioRoute audioRoute);

    /**
     * This method will be called when the available audio routes have changed. This should
     * eventually update the UI or set routes if needed.
     *
     * @param audioRoutes Audio routes
     */
    void audioRoutesChanged(List<WebRTCAudioManager.AudioRoute> audioRoutes);
}

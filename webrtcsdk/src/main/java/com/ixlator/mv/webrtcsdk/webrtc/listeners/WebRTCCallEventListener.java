/*
 * Callbacks for call failure by dialog id, media failure, completed ICE gathering and camera
 * switches.
 */
package com.ixlator.mv.webrtcsdk.webrtc.listeners;

public interface WebRTCCallEventListener {

    void callFailed(int dialogId);

    void mediaFailed();

    void onIceGatheringComlete();

    void cameraSwitched(boolean isFrontCamera);
}

/*
 * Callback contract for per-call events: termination with its TerminationInfo, progress with the
 * new CallState, a no-argument reinviteWithVideoCallback, and incoming NOTIFY events with their
 * body text.
 */
package com.ixlator.mv.webrtcsdk.sip.listeners;

import com.ixlator.mv.webrtcsdk.session.ACCall;
import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;

public interface SessionEventListener {

    void callTerminated(ACCall call, TerminationInfo info);

    void callProgress(ACCall call, CallState callState);

    void reinviteWithVideoCallback();

    void incomingNotify(NotifyEvent notifyEvent, String body);
}

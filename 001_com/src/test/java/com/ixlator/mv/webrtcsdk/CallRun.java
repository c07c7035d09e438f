package com.ixlator.mv.webrtcsdk;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;

import java.util.Hashtable;
import java.util.List;

import org.pjsip.pjsua2.FarEnd;
import org.webrtc.PeerConnection;

/** Helpers of the call tests on top of SdkRun. */
public abstract class CallRun extends SdkRun {

    /** An outgoing call that the far end leaves ringing, with the session listener added. */
    protected IxlaTorSession ringingCall(String user, boolean video, Hashtable<String, String> headers) throws Exception {
        FarEnd.answerNext("INVITE", 180, "Ringing");
        IxlaTorSession session = ua.call(contact(user), video, headers);
        session.addSessionEventListener(sessionListener);
        awaitThat(() -> session.getCallState() == CallState.RINGING);
        return session;
    }

    /**
     * An outgoing call answered once call() has returned, and its media connected. (When the far
     * end answers before call() returns, the SDK drops the SDP answer: its SIP call is not set yet.)
     */
    protected IxlaTorSession connectedCall(String user, boolean video) throws Exception {
        IxlaTorSession session = ringingCall(user, video, null);
        PeerConnection pc = newestPc();
        FarEnd.answer(null, 200, "OK");
        awaitThat(() -> session.getCallState() == CallState.CONNECTED
                && pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        return session;
    }

    /** The peer connection made last. */
    protected static PeerConnection newestPc() {
        List<PeerConnection> live = PeerConnection.getLive();
        return live.get(live.size() - 1);
    }

    /** The first line of text that starts with prefix, or null. */
    protected static String line(String text, String prefix) {
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** How many messages this side sent whose start line begins with startLine. */
    protected static int count(String startLine) {
        return (int) FarEnd.received().stream().filter(m -> m.startsWith(startLine)).count();
    }
}

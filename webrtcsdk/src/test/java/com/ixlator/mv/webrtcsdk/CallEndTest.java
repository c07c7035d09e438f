/*
 * Robolectric tests of how calls end. They cover a far-end BYE with a Reason header, a local
 * terminate, the cause derived from a final error response to a ringing call, and 3xx redirects
 * that are either followed or stopped depending on the automatic-redirect setting. FarEnd plays
 * the remote side and records its messages, while terminations and events, taken from SdkRun,
 * collect what the SDK reports. Checks read those lists after awaitThat sees the session list
 * empty. Cause, status code and reason are joined into one string, so a single assertEquals covers
 * all three.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSessionEventListener;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallEndTest extends SdkRun {

    @Test
    public void farEndHangsUpAndLocalTerminateSendsBye() throws Exception {
        login();
        IxlaTorSession remote = connectedCall("bob", false);
        remote.setUserData("mine");
        // The Reason header comes back two ways: its text as reason and the header unchanged as
        // reasonHeader. statusCode reads 200 for this hang-up.
        FarEnd.hangUp(null, "Reason: Q.850;cause=16;text=\"Normal call clearing\"");
        awaitThat(() -> ua.getSessionList().isEmpty());
        TerminationInfo info = terminations.get(0);
        assertEquals("TERMINATED_REMOTE 200 Normal call clearing",
                info.callTermination + " " + info.statusCode + " " + info.reason);
        assertEquals("Reason: Q.850;cause=16;text=\"Normal call clearing\"", info.reasonHeader);
        // User data set on the session is cleared once the call ends, as checked through the same
        // session object.
        assertNull(remote.getUserData());

        IxlaTorSession local = connectedCall("carol", false);
        local.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertTrue(FarEnd.last("BYE").startsWith("BYE sip:carol@localhost"));
        // awaitIdle lets the remaining messages and events settle before the terminations are
        // counted and the last event is read. That event ends in a space because its reason is
        // empty.
        FarEnd.awaitIdle(2000);
        assertEquals(2, terminations.size());
        assertEquals("terminated TERMINATED_LOCAL 200 ", events.get(events.size() - 1));
    }

    @Test
    public void terminationCauseFollowsTheFinalResponse() throws Exception {
        login();
        // The expected mapping: 486 and 603 give DECLINED, 404 and 480 give NOT_FOUND, and 500
        // gives UNKNOWN. statusCode and reason are taken from the response itself.
        assertEquals("TERMINATED_DECLINED 486 Busy Here", endRinging(486, "Busy Here"));
        assertEquals("TERMINATED_NOT_FOUND 404 Not Found", endRinging(404, "Not Found"));
        assertEquals("TERMINATED_NOT_FOUND 480 Not Found", endRinging(480, "Not Found"));
        assertEquals("TERMINATED_DECLINED 603 Decline", endRinging(603, "Decline"));
        assertEquals("TERMINATED_UNKNOWN 500 Server Internal Error", endRinging(500, "Server Internal Error"));
    }

    @Test
    public void redirectIsFollowedOrStopped() throws Exception {
        login();
        List<String> redirectedTo = new CopyOnWriteArrayList<>();
        IxlaTorSessionEventListener redirectListener = new IxlaTorSessionEventListener() {
            public void callTerminated(IxlaTorSession session, TerminationInfo info) {
                RemoteContact target = session.getRedirectContact();
                redirectedTo.add(target == null ? null : target.getUserName());
            }

            public void callProgress(IxlaTorSession session) {
            }

            public void reinviteWithVideoCallback(IxlaTorSession session) {
            }

            public void cameraSwitched(boolean isFrontFacingNow) {
            }

            public void mediaFailed(IxlaTorSession session) {
            }

            public void incomingNotify(NotifyEvent notifyEvent, String notifyNote) {
            }
        };
        try {
            // This setting is global, so the finally block sets it back to false and later tests
            // do not follow redirects.
            ACConfiguration.getConfiguration().setAutomaticCallOnRedirect(true);
            IxlaTorSession followed = ringingCall("bob", false, null);
            // With automatic redirect on, the 302 appears as progress REDIRECT and a new INVITE
            // goes to the Contact target. The same session then reaches CONNECTED, with carol as
            // its redirect contact.
            FarEnd.answer(null, 302, "Moved Temporarily", "Contact: <sip:carol@localhost>");
            awaitThat(() -> followed.getCallState() == CallState.CONNECTED);
            assertTrue(events.toString(), events.contains("progress 0 REDIRECT"));
            assertNotNull(FarEnd.last("INVITE sip:carol@localhost"));
            assertEquals("carol", followed.getRedirectContact().getUserName());
            followed.terminate();
            awaitThat(() -> ua.getSessionList().isEmpty());

            ringingCall("bob", false, null);
            // The INVITE that follows the redirect to dave gets a 404. The call then ends with
            // TERMINATED_REDIRECT, not NOT_FOUND.
            FarEnd.answerNext("INVITE", 404, "Not Found");
            FarEnd.answer(null, 302, "Moved Temporarily", "Contact: <sip:dave@localhost>");
            awaitThat(() -> ua.getSessionList().isEmpty());
            assertEquals(CallTermination.TERMINATED_REDIRECT, terminations.get(1).callTermination);

            ACConfiguration.getConfiguration().setAutomaticCallOnRedirect(false);
            ringingCall("bob", false, null).addSessionEventListener(redirectListener);
            // FarEnd's log is cleared before the 302, so count("INVITE") shows that no new INVITE
            // is sent while the setting is off. The listener reads getRedirectContact inside
            // callTerminated, where erin is already known.
            FarEnd.clear();
            FarEnd.answer(null, 302, "Moved Temporarily", "Contact: <sip:erin@localhost>");
            awaitThat(() -> ua.getSessionList().isEmpty());
            assertTrue(events.toString(), events.contains("progress 0 REDIRECT_STOP"));
            assertEquals(CallTermination.TERMINATED_REDIRECT_STOP, terminations.get(2).callTermination);
            assertEquals("[erin]", redirectedTo.toString());
            assertEquals(0, count("INVITE"));
        } finally {
            ACConfiguration.getConfiguration().setAutomaticCallOnRedirect(false);
        }
    }

    /** Rings, then the far end ends the call with this final response; the cause, code and reason seen. */
    private String endRinging(int code, String reason) throws Exception {
        ringingCall("bob", false, null);
        // The index is taken before the response, so the lookup reads this call's entry even
        // though terminations keeps the entries of earlier calls.
        int ended = terminations.size();
        FarEnd.answer(null, code, reason);
        awaitThat(() -> terminations.size() > ended && ua.getSessionList().isEmpty());
        TerminationInfo info = terminations.get(ended);
        return info.callTermination + " " + info.statusCode + " " + info.reason;
    }
}

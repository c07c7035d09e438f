/*
 * Robolectric tests that have a scripted far end (FarEnd) call into the logged-in user agent, then
 * check the SIP responses it sends and the state of the sessions it creates. Every test logs in,
 * has FarEnd send an INVITE, and waits until the listener has added the new session to incoming.
 * The test then answers, rejects, redirects or cancels that session and reads the raw SIP text
 * FarEnd received. The ring helper repeats a call-and-cancel cycle, so one test can compare
 * several Alert-Info headers.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends SdkRun {

    @Test
    public void incomingCallRingsAndIsAnsweredWithTheGivenHeaders() throws Exception {
        login();
        // The Alert-Info parameter info=alert-autoanswer is expected to set autoAnswer on the
        // InfoAlert recorded for this call.
        FarEnd.callIn("sip:bob@localhost", FarEnd.offer(false), "Alert-Info: <http://localhost>;info=alert-autoanswer");
        awaitEvent("incoming");
        IxlaTorSession session = incoming.get(0);
        assertTrue(infoAlerts.get(0).autoAnswer);
        // The 180 is sent before the app answers, so it is awaited for up to 5000 ms rather than
        // read with last().
        String ringing = FarEnd.await("SIP/2.0 180", 5000);
        assertTrue(ringing, ringing.contains("Allow-Events: talk,hold,conference"));
        assertFalse(session.isAudioMuted());
        assertTrue(session.isVideoMuted()); // an audio call
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("X-Answered-By", "alice");
        // The headers given here must show up on the 200 OK checked below.
        session.answer(headers, false);
        awaitThat(() -> session.getCallState() == CallState.CONNECTED);
        assertTrue(events.toString(), events.contains("progress 0 CONNECTED"));
        String ok = FarEnd.last("SIP/2.0 200");
        // CSeq 1 INVITE shows that this 200 answers the initial INVITE, not a later re-INVITE.
        assertTrue(ok, ok.contains("CSeq: 1 INVITE") && ok.contains("X-Answered-By: alice"));
        SessionDescription answer = newestPc().getLocalDescription();
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        // The 200 must carry the PeerConnection's own local answer, matched by its ICE ufrag, and
        // must have no video line because the far end offered audio only.
        assertTrue(ok, ok.contains(line(answer.description, "a=ice-ufrag:")) && !ok.contains("m=video"));
        assertEquals("bob", session.getRemoteNumber().getUserName());
    }

    @Test
    public void ringingCallsCountToTheCapAndRejectIsALocalEnd() throws Exception {
        login();
        FarEnd.callIn("sip:bob@localhost", FarEnd.offer(false));
        awaitThat(() -> incoming.size() == 1);
        FarEnd.callIn("sip:carol@localhost", FarEnd.offer(false));
        awaitThat(() -> incoming.size() == 2);
        IxlaTorSession bob = incoming.get(0);
        IxlaTorSession carol = incoming.get(1);
        // Session IDs are handed out in arrival order: bob gets 0 and carol gets 1.
        assertEquals(0, bob.getSessionID());
        assertEquals(1, carol.getSessionID());

        // A third ringing call goes past the two-session cap. It is refused with 486 and never
        // reaches the app, which awaitIdle plus the unchanged counts confirm.
        FarEnd.callIn("sip:dave@localhost", FarEnd.offer(false));
        String busy = FarEnd.await("SIP/2.0 486", 5000);
        assertTrue(busy, busy.contains("From: <sip:dave@localhost>"));
        FarEnd.awaitIdle(2000);
        assertEquals(2, incoming.size());
        assertEquals(2, ua.getSessionList().size());

        // A local reject also goes out as 486, and the call ends as TERMINATED_LOCAL.
        bob.reject(null);
        awaitThat(() -> ua.getSessionList().size() == 1);
        assertTrue(FarEnd.await("SIP/2.0 486", 5000).contains("From: <sip:bob@localhost>"));
        assertEquals("[terminated TERMINATED_LOCAL 200 ]", events.subList(events.size() - 1, events.size()).toString());
        // Carol keeps ID 1 after bob leaves, because IDs are not renumbered, and slot 0 is now
        // empty.
        assertSame(carol, ua.getSession(0));
        assertEquals(1, carol.getSessionID());
        assertNull(ua.getSession(1));
        FarEnd.callIn("sip:erin@localhost", FarEnd.offer(false));
        awaitThat(() -> incoming.size() == 3);
        // The ID 0 freed by bob is handed out again to the next call.
        assertEquals(0, incoming.get(2).getSessionID());
    }

    @Test
    public void delayedOfferIsAnsweredWithAnOffer() throws Exception {
        login();
        // A null offer sends an INVITE without SDP, so the SDK has to put its own offer in the
        // 200.
        FarEnd.callIn("sip:bob@localhost", null);
        awaitEvent("incoming");
        IxlaTorSession session = incoming.get(0);
        session.answer(null, false);
        // Both conditions are awaited because the far end's answer SDP is applied apart from the
        // switch to CONNECTED.
        awaitThat(() -> session.getCallState() == CallState.CONNECTED && newestPc().getRemoteDescription() != null);
        assertTrue(session.isDelayedOffer());
        String ok = FarEnd.last("SIP/2.0 200");
        assertTrue(ok, ok.contains("m=audio") && ok.contains("m=video"));
        assertEquals(SessionDescription.Type.OFFER, newestPc().getLocalDescription().type);
        assertEquals(SessionDescription.Type.ANSWER, newestPc().getRemoteDescription().type);
    }

    @Test
    public void autoAnswerIsReadFromAlertInfo() throws Exception {
        login();
        // An INVITE without Alert-Info gives no InfoAlert at all.
        assertNull(ring("sip:bob@localhost"));
        InfoAlert plain = ring("sip:bob@localhost", "Alert-Info: <http://localhost/ring>");
        assertFalse(plain.autoAnswer);
        assertEquals(0, plain.delay);
        // The parameter is written here in mixed case, so a match shows that the name and value
        // are compared without regard to case.
        InfoAlert auto = ring("sip:bob@localhost", "Alert-Info: <http://localhost>;Info=Alert-AutoAnswer;delay=5");
        assertTrue(auto.autoAnswer);
        assertEquals(-1, auto.delay);
    }

    @Test
    public void incomingCallsAreRedirected() throws Exception {
        login();
        FarEnd.callIn("sip:bob@localhost", FarEnd.offer(false));
        awaitEvent("incoming");
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("X-Redirected-By", "alice");
        // Redirect answers with 302, puts the given contact and headers on it, and removes the
        // session.
        incoming.get(0).redirect(contact("carol"), headers);
        String moved = FarEnd.await("SIP/2.0 302", 5000);
        assertTrue(moved, moved.contains("Contact: sip:carol@localhost") && moved.contains("X-Redirected-By: alice"));
        awaitThat(() -> ua.getSessionList().isEmpty());
        try {
            // With redirect on, each new INVITE gets an automatic 302 to dave. The app is never
            // told of the call, so incoming stays at 1.
            ACConfiguration.getConfiguration().setRedirect(true, contact("dave"));
            FarEnd.callIn("sip:erin@localhost", FarEnd.offer(false));
            moved = FarEnd.await("SIP/2.0 302", 5000);
            assertTrue(moved, moved.contains("From: <sip:erin@localhost>") && moved.contains("Contact: sip:dave@localhost"));
            FarEnd.awaitIdle(2000);
            assertEquals(1, incoming.size());
            assertTrue(ua.getSessionList().isEmpty());
        } finally {
            // The configuration object is shared, so redirect is switched off again even when an
            // assertion fails.
            ACConfiguration.getConfiguration().setRedirect(false, null);
        }
    }

    /** The far end calls in with these header lines and cancels once the app saw the call. */
    private InfoAlert ring(String from, String... headerLines) {
        // Remembering the count first makes infoAlerts.get(seen) the alert of this call. For
        // example, with 1 call seen before, the new alert is at index 1.
        int seen = incoming.size();
        FarEnd.callIn(from, FarEnd.offer(false), headerLines);
        awaitThat(() -> incoming.size() > seen);
        // The far end cancels the still-ringing call.
        FarEnd.hangUp(null);
        // Waiting until no sessions are left stops the next ring from overlapping this one.
        awaitThat(() -> ua.getSessionList().isEmpty());
        return infoAlerts.get(seen);
    }
}

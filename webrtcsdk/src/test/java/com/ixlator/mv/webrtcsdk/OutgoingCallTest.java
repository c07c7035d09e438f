/*
 * Tests for outgoing calls. The first INVITE carries the caller's headers and an audio-only offer,
 * and RINGING must come before CONNECTED. A second call puts the first on hold, a third is refused
 * at the two-session cap, and any call before login is refused with LOGGED_OUT.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException.WebRTCExceptionCode;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends SdkRun {

    @Test
    public void callsConnectTheSecondHoldsTheFirstAndTheThirdIsRefused() throws Exception {
        login();
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("X-Call", "first");
        // This time gives a lower bound for the call start time checked below.
        long before = System.currentTimeMillis();
        IxlaTorSession first = ringingCall("bob", false, headers);
        String invite = FarEnd.last("INVITE sip:bob@localhost");
        assertTrue(invite, invite.contains("X-Call: first") && invite.contains("m=audio") && !invite.contains("m=video"));
        String offer = newestPc().getLocalDescription().description;
        // The INVITE carries the PeerConnection's local offer, matched by its ICE ufrag.
        assertTrue(invite, invite.contains(line(offer, "a=ice-ufrag:")));
        // The far end replies to the pending INVITE with 180 and then 200.
        FarEnd.answer(null, 180, "Ringing");
        FarEnd.answer(null, 200, "OK");
        awaitEvent("progress 0 CONNECTED");
        int ringing = events.indexOf("progress 0 RINGING");
        // RINGING has to be recorded, and it has to come before CONNECTED.
        assertTrue(events.toString(), ringing >= 0 && ringing < events.indexOf("progress 0 CONNECTED"));
        assertEquals("bob", first.getRemoteNumber().getUserName());
        assertTrue(first.duration() >= 0);
        assertTrue(first.getCallStartTime() >= before && first.getCallStartTime() <= System.currentTimeMillis());
        assertSame(first, ua.getSession(0));

        // Starting a second call holds the first one on its own. This shows up as progress 0 HOLD
        // and as a re-INVITE to bob with a=inactive.
        IxlaTorSession second = call("carol", true);
        assertTrue(FarEnd.last("INVITE sip:carol@localhost").contains("m=video"));
        awaitEvent("progress 0 HOLD");
        assertTrue(first.isLocalHold());
        String hold = FarEnd.last("INVITE sip:bob@localhost");
        assertTrue(hold, hold.contains("a=inactive") && !hold.contains("a=sendrecv"));
        assertEquals(1, second.getSessionID());
        assertSame(second, ua.getSession(1));
        assertEquals(2, ua.getSessionList().size());
        try {
            // A third call goes past the cap and throws, and the two existing sessions and their
            // states are left unchanged.
            ua.call(contact("dave"), false, null);
            fail("third call placed");
        } catch (WebRTCException e) {
            assertEquals(WebRTCExceptionCode.MAX_NR_OF_SESSIONS_REACHED, e.code);
        }
        assertEquals(2, ua.getSessionList().size());
        assertEquals(CallState.CONNECTED, second.getCallState());
    }

    @Test
    public void callIsRefusedBeforeLogin() {
        try {
            ua.call(contact("bob"), false, null);
            fail("call placed while logged out");
        } catch (WebRTCException e) {
            assertEquals(WebRTCExceptionCode.LOGGED_OUT, e.code);
        }
        assertTrue(ua.getSessionList().isEmpty());
        // A refused call sends nothing to the far end.
        assertTrue(FarEnd.received().isEmpty());
    }
}

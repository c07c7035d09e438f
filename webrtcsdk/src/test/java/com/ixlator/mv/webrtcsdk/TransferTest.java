/*
 * Covers call transfer both ways: blind and attended transfers the SDK sends as REFER, transfers
 * the far end asks for, a call the far end replaces, and states in which transferCall must refuse.
 * The watch listener records the call state and transfer state at every progress, and the transfer
 * state at termination, into seen. Tests then assert the order of states as the app would read
 * them. The helpers at the end pick Call-ID headers out of the SIP messages the SDK sent.
 */
package com.ixlator.mv.webrtcsdk;

import static com.ixlator.mv.webrtcsdk.session.CallTransferState.NONE;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REPLACED;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REQUEST_RECEIVED_FAILED;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REQUEST_RECEIVED_IN_PROGRESS;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REQUEST_RECEIVED_SUCCEEDED;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REQUEST_SEND_FAILED;
import static com.ixlator.mv.webrtcsdk.session.CallTransferState.TRANSFER_REQUEST_SEND_IN_PROGRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSessionEventListener;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends SdkRun {
    /** Call state and transfer state at each progress and at the end, as the app reads them. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Only progress and termination are recorded; the other callbacks are left empty.
     */
    private final IxlaTorSessionEventListener watch = new IxlaTorSessionEventListener() {
        public void callTerminated(IxlaTorSession session, TerminationInfo info) {
            seen.add("end " + session.getTransferState());
        }

        public void callProgress(IxlaTorSession session) {
            seen.add(session.getCallState() + " " + session.getTransferState());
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

    @Test
    public void blindTransferHoldsThenRefersAndEndsOnSuccessOrResumesOnFailure() throws Exception {
        login();
        IxlaTorSession session = call("bob", false);
        session.addSessionEventListener(watch);
        // A fresh connected call starts with no transfer under way.
        assertEquals(NONE, session.getTransferState());
        assertTrue(session.transferCall(contact("carol")));
        String refer = FarEnd.await("REFER", 15000);
        assertTrue(refer, refer.contains("Refer-To: <sip:carol@localhost>"));
        // The SDK puts the call on hold as part of the transfer, shown by the re-INVITE with
        // a=inactive.
        assertTrue(session.isLocalHold());
        assertTrue(FarEnd.last("INVITE").contains("a=inactive"));
        assertEquals("carol", session.getTransferContact().getUserName());
        // A NOTIFY with 180 reports the transfer as still going, and the call state reads TRANSFER
        // meanwhile.
        FarEnd.notifyTransfer(null, 180);
        awaitThat(() -> seen.contains("TRANSFER " + TRANSFER_REQUEST_SEND_IN_PROGRESS));
        // A NOTIFY with 486 fails the transfer: the call returns to CONNECTED and is taken off
        // hold by a re-INVITE with a=sendrecv.
        FarEnd.notifyTransfer(null, 486);
        awaitThat(() -> seen.contains("CONNECTED " + TRANSFER_REQUEST_SEND_FAILED));
        assertFalse(session.isLocalHold());
        assertTrue(FarEnd.last("INVITE").contains("a=sendrecv"));

        // After a failed transfer the same session can try again.
        assertTrue(session.transferCall(contact("dave")));
        assertTrue(FarEnd.await("REFER", 15000).contains("Refer-To: <sip:dave@localhost>"));
        // On a 200 NOTIFY the SDK ends the call with a BYE and reports TERMINATED_TRANSFER, and
        // the last state seen is the send-succeeded transfer state at termination.
        FarEnd.notifyTransfer(null, 200);
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertNotNull(FarEnd.last("BYE"));
        assertEquals(CallTermination.TERMINATED_TRANSFER, terminations.get(0).callTermination);
        assertEquals("end TRANSFER_REQUEST_SEND_SUCCEEDED", seen.get(seen.size() - 1));
    }

    @Test
    public void attendedTransferHoldsTheOtherCallAndRefersWithReplaces() throws Exception {
        login();
        IxlaTorSession first = call("bob", false);
        IxlaTorSession second = call("carol", false);
        // Starting the second call puts the first on hold, and the test waits for that before
        // reading Call-IDs.
        awaitThat(() -> first.getCallState() == CallState.HOLD);
        String firstCallId = callId("INVITE sip:bob@");
        String secondCallId = callId("INVITE sip:carol@");
        FarEnd.clear();
        assertTrue(first.transferCall(second));
        String refer = FarEnd.await("REFER", 15000);
        assertTrue(second.isLocalHold());
        assertTrue(FarEnd.last("INVITE").contains("a=inactive"));
        // The REFER travels in the first call's dialog, while its Refer-To names the second call's
        // Call-ID in Replaces, followed by an escaped semicolon.
        assertEquals(firstCallId, header(refer, "Call-ID"));
        assertTrue(refer, refer.contains("Refer-To: <sip:carol@localhost?Replaces=" + secondCallId + "%3B"));
    }

    @Test
    public void transferReceivedCallsTheTargetWhichTakesOverTheSession() throws Exception {
        login();
        IxlaTorSession session = call("bob", false);
        session.addSessionEventListener(watch);
        FarEnd.clear();
        // The far end sends REFER to carol in bob's call; the SDK calls carol and moves this same
        // session onto the new call.
        FarEnd.refer(null, "sip:carol@localhost");
        awaitThat(() -> "carol".equals(session.getRemoteNumber().getUserName())
                && session.getCallState() == CallState.CONNECTED);
        assertTrue(seen.toString(), seen.contains("TRANSFER " + TRANSFER_REQUEST_RECEIVED_IN_PROGRESS));
        assertTrue(seen.toString(), seen.contains("TRANSFER " + TRANSFER_REQUEST_RECEIVED_SUCCEEDED));
        assertTrue(FarEnd.last("INVITE").startsWith("INVITE sip:carol@localhost"));
        // Still one session, the original, so the app keeps its handle.
        assertEquals(List.of(session), ua.getSessionList());
        PeerConnection pc = PeerConnection.getLive().get(PeerConnection.getLive().size() - 1);
        awaitThat(() -> pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        // The old call ending is not reported to the app as a termination.
        assertTrue(events.stream().noneMatch(e -> e.startsWith("terminated")));
    }

    @Test
    public void transferReceivedToABusyTargetFails() throws Exception {
        login();
        IxlaTorSession session = call("bob", false);
        session.addSessionEventListener(watch);
        // The INVITE to carol is answered 486, so the received transfer fails and the session
        // ends.
        FarEnd.answerNext("INVITE", 486, "Busy Here");
        FarEnd.refer(null, "sip:carol@localhost");
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertTrue(seen.toString(), seen.contains("TRANSFER " + TRANSFER_REQUEST_RECEIVED_FAILED));
        assertEquals("end " + TRANSFER_REQUEST_RECEIVED_FAILED, seen.get(seen.size() - 1));
        assertEquals(CallTermination.TERMINATED_TRANSFER, terminations.get(0).callTermination);
        // After the end the session's transfer state reads NONE, even though the termination
        // callback saw RECEIVED_FAILED.
        assertEquals(NONE, session.getTransferState());
    }

    @Test
    public void callReplacedByTheFarEndGetsNewMedia() throws Exception {
        login();
        IxlaTorSession session = call("bob", false);
        session.addSessionEventListener(watch);
        // The first INVITE sent in this test is the call to bob, so this is the original call's
        // Call-ID.
        String oldCallId = callId("INVITE");
        PeerConnection old = PeerConnection.getLive().get(PeerConnection.getLive().size() - 1);
        // The far end starts a new call that replaces this one and returns its Call-ID; the SDK
        // must answer it with 200 and send BYE in the old call.
        String newCallId = FarEnd.replace(null, null);
        String ok = awaitSent("SIP/2.0 200", newCallId);
        awaitSent("BYE", oldCallId);
        FarEnd.awaitIdle(2000);
        PeerConnection pc = PeerConnection.getLive().get(PeerConnection.getLive().size() - 1);
        // Replacement builds a new peer connection, and the 200 answer must carry that
        // connection's ICE ufrag.
        assertTrue(pc != old);
        assertTrue(ok, ok.contains(line(pc.getLocalDescription().description, "a=ice-ufrag:")));
        awaitThat(() -> pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        assertTrue(seen.contains("CONNECTED " + TRANSFER_REPLACED));
        assertEquals(TRANSFER_REPLACED, session.getTransferState());
        assertEquals(CallState.CONNECTED, session.getCallState());
        // The replacement keeps the same session object and reports no termination.
        assertEquals(List.of(session), ua.getSessionList());
        assertTrue(events.stream().noneMatch(e -> e.startsWith("terminated")));
    }

    @Test
    public void transferIsRefusedInOtherStates() throws Exception {
        login();
        IxlaTorSession first = call("bob", false);
        // The wait below shows the first call held and the second ringing, so the queued 200
        // answers the hold re-INVITE and the 180 the INVITE to carol.
        FarEnd.answerNext("INVITE", 200, "OK");
        FarEnd.answerNext("INVITE", 180, "Ringing");
        IxlaTorSession second = ua.call(contact("carol"), false, null);
        awaitThat(() -> first.getCallState() == CallState.HOLD && second.getCallState() == CallState.RINGING);
        // transferCall returns false for a held call, a ringing call, and either attended pairing
        // while one side is held or ringing.
        assertFalse(first.transferCall(contact("dave")));
        assertFalse(second.transferCall(contact("dave")));
        assertFalse(first.transferCall(second));
        assertFalse(second.transferCall(first));
        FarEnd.answer(null, 200, "OK");
        awaitThat(() -> second.getCallState() == CallState.CONNECTED);
        // Even with the second call connected, a transfer to the held first call is refused.
        assertFalse(second.transferCall(first));
        FarEnd.awaitIdle(2000);
        // None of the refused attempts sent a REFER, and the held call's transfer state stays
        // NONE.
        assertNull(FarEnd.last("REFER"));
        assertEquals(NONE, first.getTransferState());
    }

    /** The Call-ID of the first message this side sent with this start. */
    private static String callId(String start) {
        // findFirst().get() throws when no such message was sent, which fails the test.
        return header(FarEnd.received().stream().filter(m -> m.startsWith(start)).findFirst().get(), "Call-ID");
    }

    private static String header(String message, String name) {
        // Skips the name plus colon and space, so "Call-ID: abc" gives "abc"; an absent header
        // makes line return null and this throws.
        return line(message, name + ": ").substring(name.length() + 2);
    }

    /** Waits for a message of this side with this start line in the call with this Call-ID. */
    private static String awaitSent(String start, String callId) {
        // A one-element array lets the lambda pass the match out, since a lambda can capture only
        // effectively final locals.
        String[] found = new String[1];
        awaitThat(() -> (found[0] = FarEnd.received().stream().filter(m -> m.startsWith(start)
                && callId.equals(header(m, "Call-ID"))).findFirst().orElse(null)) != null);
        return found[0];
    }
}

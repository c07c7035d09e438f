/*
 * Tests for how the user agent reacts to network changes and failed media. handleNetworkChange
 * restarts ICE with a new ufrag, re-INVITEs a held call so it stays held, and registers again.
 * After logout it sends nothing. disconnectOnBrokenConnection chooses whether an ICE failure is
 * only reported as "media failed" or ends the call with a BYE.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest extends SdkRun {

    @Test
    public void networkChangeRestartsIceAndReinvitesAsHeld() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", false);
        session.hold(true);
        awaitEvent("progress 0 HOLD");
        PeerConnection pc = newestPc();
        // The ufrag is captured before the change so the restart can be seen as a new one.
        String ufrag = line(pc.getLocalDescription().description, "a=ice-ufrag:");
        // Letting the hold INVITE settle and then clearing makes sure the await below finds the
        // re-INVITE from the network change.
        FarEnd.awaitIdle(2000);
        FarEnd.clear();
        ua.handleNetworkChange();
        String reinvite = FarEnd.await("INVITE", 10000);
        String newUfrag = line(pc.getLocalDescription().description, "a=ice-ufrag:");
        assertNotEquals(ufrag, newUfrag);
        // The new ufrag shows that ICE restarted, and a=inactive shows that the local hold
        // survived the re-INVITE.
        assertTrue(reinvite, reinvite.contains(newUfrag) && reinvite.contains("a=inactive"));
        assertTrue(FarEnd.await("REGISTER", 5000).contains("Expires: 300"));
        assertTrue(session.isLocalHold());

        session.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());
        ua.logout();
        awaitEvent("login false 603 user logged out");
        FarEnd.awaitIdle(2000);
        FarEnd.clear();
        ua.handleNetworkChange();
        FarEnd.awaitIdle(2000);
        // Once logged out, a network change sends nothing at all.
        assertTrue(FarEnd.received().isEmpty());
    }

    @Test
    public void brokenMediaEndsTheCallOrIsReported() throws Exception {
        try {
            ua.disconnectOnBrokenConnection(false);
            login();
            assertEquals(1, FarEnd.accountConfig().getNatConfig().getContactRewriteUse());
            IxlaTorSession kept = connectedCall("bob", false);
            // The microphone track is kept so the test can check that ending the call stops it.
            MediaStreamTrack microphone = newestPc().getSenders().get(0).track();
            newestPc().failIce();
            awaitEvent("media failed");
            FarEnd.awaitIdle(2000);
            // With disconnect off, the ICE failure only produces an event: the call stays
            // connected, no termination is recorded and no BYE is sent.
            assertEquals(CallState.CONNECTED, kept.getCallState());
            assertTrue(terminations.isEmpty() && FarEnd.last("BYE") == null);
            kept.terminate();
            awaitThat(() -> ua.getSessionList().isEmpty());
            assertEquals(MediaStreamTrack.State.ENDED, microphone.state());

            ua.disconnectOnBrokenConnection(true);
            connectedCall("carol", false);
            newestPc().failIce();
            awaitThat(() -> ua.getSessionList().isEmpty());
            // Index 1 is used because the first termination belongs to the kept call that was
            // ended by hand.
            assertEquals(CallTermination.TERMINATED_MEDIA_FAILED, terminations.get(1).callTermination);
            assertTrue(FarEnd.last("BYE").startsWith("BYE sip:carol@localhost"));
        } finally {
            // Both settings are put back so later tests start with the defaults.
            ua.disconnectOnBrokenConnection(true);
            ua.setContactRewrite(false);
        }
    }
}

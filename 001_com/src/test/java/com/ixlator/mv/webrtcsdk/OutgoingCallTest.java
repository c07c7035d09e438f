package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends SdkRun {

    @Test
    public void audioCallConnectsAndEndsLocally() throws Exception {
        login();
        IxlaTorSession session = call("bob", false);
        String invite = FarEnd.last("INVITE");
        assertTrue(invite, invite.contains("m=audio"));
        assertTrue(invite, !invite.contains("m=video"));
        assertEquals("bob", session.getRemoteNumber().getUserName());
        session.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertEquals(CallTermination.TERMINATED_LOCAL, terminations.get(0).callTermination);
        System.out.println(events);
    }
}

/*
 * Robolectric tests of hold, resume and mute on a connected call, plus SdpUtils checks on
 * hand-written SDP. Local hold and resume are checked through the direction attribute in the
 * re-INVITE and through progress events. A far-end hold must put the call in HOLD, and the local
 * side must then be unable to hold or resume. FarEnd.clear before an action leaves only that
 * action's messages for await and count.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.webrtc.SdpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoldTest extends SdkRun {

    @Test
    public void holdAndResumeReinvite() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", false);
        FarEnd.clear();
        // hold(true) returns true when the re-INVITE is started. A second hold(true) while the
        // call is held returns false.
        assertTrue(session.hold(true));
        String hold = FarEnd.await("INVITE", 5000);
        assertTrue(hold, hold.contains("a=inactive") && !hold.contains("a=sendrecv"));
        awaitEvent("progress 0 HOLD");
        assertTrue(session.isLocalHold());
        assertFalse(session.hold(true));

        events.clear();
        assertTrue(session.hold(false));
        String resume = FarEnd.await("INVITE", 5000);
        assertTrue(resume, resume.contains("a=sendrecv") && !resume.contains("a=inactive"));
        awaitEvent("progress 0 CONNECTED");
        assertFalse(session.isLocalHold());
    }

    @Test
    public void farEndHoldIsReportedAndOnlyItCanResume() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", false);
        // The Call-ID from the last INVITE addresses the far-end hold. substring(9) drops the
        // 9-character "Call-ID: " prefix.
        String callId = line(FarEnd.last("INVITE"), "Call-ID: ").substring(9);
        FarEnd.clear();
        FarEnd.hold(callId, true);
        awaitEvent("progress 0 HOLD");
        assertEquals(CallState.HOLD, session.getCallState());
        assertTrue(session.isRemoteHold());
        assertFalse(session.isLocalHold());
        // The 200 answer to the far-end re-INVITE must carry a=inactive.
        String answer = FarEnd.await("SIP/2.0 200", 5000);
        assertTrue(answer, answer.contains("a=inactive"));
        // Under a remote hold, both hold(false) and hold(true) return false, and no INVITE is
        // sent.
        assertFalse(session.hold(false));
        assertFalse(session.hold(true));
        FarEnd.awaitIdle(2000);
        assertEquals(0, count("INVITE"));
    }

    @Test
    public void muteAudioAndVideo() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", true);
        assertFalse(session.isAudioMuted());
        assertFalse(session.isVideoMuted());
        session.muteAudio(true);
        session.muteVideo(true);
        assertTrue(session.isAudioMuted());
        assertTrue(session.isVideoMuted());
        session.muteAudio(false);
        assertFalse(session.isAudioMuted());
        assertTrue(session.isVideoMuted());
        session.muteVideo(false);
        assertFalse(session.isVideoMuted());
    }

    @Test
    public void sdpUtilsFindVideoAndHold() {
        String audio = "v=0\r\nm=audio 9 RTP/AVP 0\r\n";
        String video = "m=video 9 RTP/AVP 96\r\n";
        // null counts as having video.
        assertTrue(SdpUtils.sdpHasVideo(null));
        assertTrue(SdpUtils.sdpHasVideo(audio + "a=sendrecv\r\n" + video));
        assertFalse(SdpUtils.sdpHasVideo(audio + "a=sendrecv\r\n"));

        assertTrue(SdpUtils.sdpIsHold(audio + "a=sendonly\r\n"));
        assertTrue(SdpUtils.sdpIsHold(audio + "a=recvonly\r\n"));
        assertTrue(SdpUtils.sdpIsHold(audio + "a=inactive\r\n"));
        assertFalse(SdpUtils.sdpIsHold(audio + "a=sendrecv\r\n"));
        // As these cases show, a sendrecv audio section makes the SDP not on hold even when the
        // video is inactive, and the order of the sections does not change the result.
        assertFalse(SdpUtils.sdpIsHold(audio + "a=sendrecv\r\n" + video + "a=inactive\r\n"));
        assertTrue(SdpUtils.sdpIsHold(video + "a=inactive\r\n" + audio + "a=sendonly\r\n"));
    }
}

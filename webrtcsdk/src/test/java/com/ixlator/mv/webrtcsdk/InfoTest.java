/*
 * Tests for in-call signalling over SIP INFO and NOTIFY. DTMF goes out either as an
 * application/dtmf-relay INFO or as WebRTC tones, depending on the shared DTMFOptions, and
 * sendInfo sends a JSON body. Incoming NOTIFY and INFO requests become listener events, recorded
 * as "notify TYPE value" strings, and notifies() filters the shared events list down to them.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.DTMF;
import com.ixlator.mv.webrtcsdk.session.DTMFOptions;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class InfoTest extends SdkRun {

    @Test
    public void dtmfGoesAsSipInfoOrWebRtcTones() throws Exception {
        ACConfiguration config = ACConfiguration.getConfiguration();
        // The DTMF options live in the shared configuration, so the saved object is restored in
        // the finally block.
        DTMFOptions saved = config.getDtmfOptions();
        try {
            login();
            IxlaTorSession session = connectedCall("bob", false);
            DTMFOptions options = new DTMFOptions();
            options.dtmfMethod = DTMFOptions.DTMFMethod.SIP_INFO;
            options.duration = 160;
            // The object is set only once. The test then changes its fields below and expects
            // sendDTMF to follow the new method without another set.
            config.setDtmfOptions(options);
            session.sendDTMF(DTMF.FIVE);
            String info = FarEnd.await("INFO", 5000);
            // The body must end with exactly these two lines, separated by a bare \n.
            assertTrue(info, info.contains("Content-Type: application/dtmf-relay") && info.endsWith("\r\n\r\nSignal=5\nDuration=160"));

            options.dtmfMethod = DTMFOptions.DTMFMethod.WEBRTC;
            options.duration = 120;
            options.intervalGap = 60;
            PeerConnection pc = newestPc();
            session.sendDTMF(DTMF.POUND);
            // The tone is recorded by the PeerConnection, and the INFO count staying at 1 shows
            // that no INFO was sent for it.
            assertEquals("[# duration=120 gap=60]", pc.getDtmfSent().toString());
            assertEquals(1, count("INFO"));
        } finally {
            config.setDtmfOptions(saved);
        }
    }

    @Test
    public void sendInfoSendsJson() throws Exception {
        login();
        connectedCall("bob", false).sendInfo("{\"volume\":3}");
        String info = FarEnd.await("INFO", 5000);
        // The JSON is sent verbatim, with a trailing newline.
        assertTrue(info, info.contains("Content-Type: application/json") && info.endsWith("\r\n\r\n{\"volume\":3}\n"));
    }

    @Test
    public void incomingNotifyAndInfoReachTheListener() throws Exception {
        login();
        connectedCall("bob", false);
        // The Event header picks the type: talk, hold, dtmf and conference map to their enum
        // names. For DTMF the Signal value comes from the body, and a request without an Event
        // header but with a JSON body becomes MESSAGE.
        FarEnd.sendRequest(null, "NOTIFY", "text/plain", "", "Event: talk");
        FarEnd.sendRequest(null, "NOTIFY", "text/plain", "", "Event: hold");
        FarEnd.sendRequest(null, "INFO", "application/dtmf-relay", "Signal=7\r\nDuration=100", "Event: dtmf");
        FarEnd.sendRequest(null, "INFO", "text/plain", "", "Event: conference");
        FarEnd.sendRequest(null, "INFO", "application/json", "{\"a\":1}");
        awaitThat(() -> notifies().size() == 5);
        assertEquals("[notify TALK null, notify HOLD null, notify DTMF 7, notify CONFERENCE null, notify MESSAGE {\"a\":1}]",
                notifies().toString());
    }

    @Test
    public void notifyBodiesAreParsedByLine() throws Exception {
        login();
        // These requests arrive while the call is still ringing, which shows that notifications
        // are handled before an answer.
        FarEnd.callIn("sip:bob@localhost", FarEnd.offer(false));
        awaitEvent("incoming");
        // Five requests produce three events. The mixed-case event still maps to TALK, and the
        // unknown presence event gives a null type but keeps Signal 9. A body with no JSON gives
        // nothing, and in the multi-line body only the first line that is JSON is used.
        FarEnd.sendRequest(null, "NOTIFY", "text/plain", "", "Event: TaLk");
        FarEnd.sendRequest(null, "NOTIFY", "text/plain", "Signal=9", "Event: presence");
        FarEnd.sendRequest(null, "INFO", "text/plain", "no json here");
        FarEnd.sendRequest(null, "INFO", "text/plain", "first\r\n{\"b\":2}\r\n{\"c\":3}");
        // Waiting for FarEnd to go idle first makes sure that a fourth event, if one were
        // produced, would already be counted.
        FarEnd.awaitIdle(2000);
        awaitThat(() -> notifies().size() == 3);
        assertEquals("[notify TALK null, notify null 9, notify MESSAGE {\"b\":2}]", notifies().toString());
    }

    private List<String> notifies() {
        return events.stream().filter(e -> e.startsWith("notify")).collect(Collectors.toList());
    }
}

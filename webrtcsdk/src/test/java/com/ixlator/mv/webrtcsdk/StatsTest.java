/*
 * Checks that the statistics of a connected audio call count RTP both ways, show no loss or jitter
 * and keep growing while the call lasts. getStats hands back one object whose counters update in
 * place.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.ACCallStatistics;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends SdkRun {

    @Test
    public void statsCountTheAudioBothWaysWhileTheCallLasts() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", false);
        ACCallStatistics stats = session.getStats();
        // Polled until 50 packets have gone each way, so the byte checks below have data.
        awaitThat(() -> stats.rtpInboundStats.packetsReceived >= 50 && stats.rtpOutboundStats.packetsSent >= 50);
        int received = stats.rtpInboundStats.packetsReceived;
        int sent = stats.rtpOutboundStats.packetsSent;
        // Each packet counted adds 160 bytes, so 50 packets received must read 8000 bytes.
        assertEquals(160 * received, stats.rtpInboundStats.bytesReceived);
        assertEquals(160 * sent, stats.rtpOutboundStats.bytesSent);
        assertEquals(0, stats.rtpInboundStats.packetsLost);
        assertEquals(0f, stats.rtpInboundStats.jitter, 0f);
        assertEquals(0f, stats.rtpInboundStats.fractionLost, 0f);
        assertTrue(stats.fullStats.keySet().toString(), stats.fullStats.keySet().stream()
                .anyMatch(id -> id.startsWith("RTCInboundRTPAudioStream_")));
        assertTrue(stats.fullStats.keySet().stream().anyMatch(id -> id.startsWith("RTCOutboundRTPAudioStream_")));
        // The same object keeps counting without another getStats call.
        awaitThat(() -> stats.rtpInboundStats.packetsReceived > received && stats.rtpOutboundStats.packetsSent > sent);
        assertSame(stats, session.getStats());
    }
}

/*
 * Bundles one set of call media statistics: RTP counters for received and sent streams plus raw
 * WebRTC RTCStats entries keyed by string.
 */
package com.ixlator.mv.webrtcsdk.session;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;

public class ACCallStatistics {
	
	public class RTPOutboundStatistics{
		public int packetsSent;
		public int bytesSent;
	}
	
	public class RTPInboundStatistics{
		public int packetsReceived;
		public int bytesReceived;
		public int packetsLost;
		public float jitter;
		public float fractionLost;
	}
	
	public RTPInboundStatistics rtpInboundStats;
	public RTPOutboundStatistics rtpOutboundStats;

	public Map<String, RTCStats> fullStats;
	
	/**
	 * The nested classes are inner, so they are built from this instance; every counter starts at
	 * zero and the map starts empty.
	 */
	public ACCallStatistics() {
		rtpInboundStats = new RTPInboundStatistics();
		rtpOutboundStats = new RTPOutboundStatistics();
		fullStats = new HashMap<String, RTCStats>();
	}
	
}

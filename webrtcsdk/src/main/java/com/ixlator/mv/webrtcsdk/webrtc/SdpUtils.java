/*
 * Scans SDP text, split on CRLF breaks, for a video media line or a hold direction attribute
 * outside video sections.
 */
package com.ixlator.mv.webrtcsdk.webrtc;

/**
 * A utility class to provide additional info on SDP
 */


public class SdpUtils {
    /**
     * A null SDP counts as having video; text with bare LF breaks stays one line, so only a
     * leading m=video line is found.
     */
    public static boolean sdpHasVideo(String sdp) {
        if (sdp == null) {
            return true;
        }

        String[] sdpLines = sdp.split("\r\n");
        String videoMLine = "m=video ";

        for (String sdpLine : sdpLines) {
            if (sdpLine.startsWith(videoMLine)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Session-level or non-video direction lines count as hold; an m= line naming neither video
     * nor audio keeps the previous state. Example: m=audio then a=sendonly gives true, m=video
     * then a=sendonly gives false. A null sdp throws at split.
     */
    public static boolean sdpIsHold(String sdp) {
        String[] sdpLines = sdp.split("\r\n");
        String sdpAudioHoldLine = "a=inactive";
        String sdpHoldLine = "a=sendonly";
        String sdpRemoteHoldLine = "a=recvonly";
        // true while inside a video media section, whose direction attributes are ignored
        boolean videoSection = false;
        for (String sdpLine : sdpLines) {
            if (sdpLine.startsWith("m=")) {
                if (sdpLine.contains("video"))
                    videoSection = true;
                else if (sdpLine.contains("audio"))
                    videoSection = false;
            }
            if (!videoSection) {
                if (sdpLine.startsWith(sdpAudioHoldLine))
                    return true;
                if (sdpLine.startsWith(sdpHoldLine))
                    return true;
                if ((sdpLine.startsWith(sdpRemoteHoldLine)))
                    return true;
            }
        }

        return false;

    }

}

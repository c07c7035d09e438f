// Stand-in for the WebRTC Android library: the software encoder factory.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}

// Stand-in for the WebRTC Android library: the software decoder factory.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}

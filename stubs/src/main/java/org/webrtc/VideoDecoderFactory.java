// Stand-in for the WebRTC Android library: the video decoder factory type the factory takes.
package org.webrtc;

public interface VideoDecoderFactory {
}

// Stand-in for the WebRTC Android library: the video encoder factory type the factory takes.
package org.webrtc;

public interface VideoEncoderFactory {
}

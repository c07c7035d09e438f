// Stand-in for the WebRTC Android library: a sender's codecs and encodings.
package org.webrtc;

import java.util.List;

public class RtpParameters {
  public static class Codec {
    public int payloadType;
    public String name;
    public Integer clockRate;

    Codec(int payloadType, String name, Integer clockRate) {
      this.payloadType = payloadType;
      this.name = name;
      this.clockRate = clockRate;
    }
  }

  /**
   * Unlike the library's Encoding, this stub carries only active, maxBitrateBps and ssrc; rid and
   * minBitrateBps are absent.
   */
  public static class Encoding {
    public boolean active = true;
    public Integer maxBitrateBps;
    public Long ssrc;

    Encoding(long ssrc) {
      this.ssrc = ssrc;
    }
  }

  public final List<Codec> codecs;
  public final List<Encoding> encodings;

  RtpParameters(List<Codec> codecs, List<Encoding> encodings) {
    this.codecs = codecs;
    this.encodings = encodings;
  }
}

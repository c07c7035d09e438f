// Stand-in helper for the WebRTC Android library stand-in: reads and writes the small SDP that
// the PeerConnection stand-in offers and answers. Accepts CRLF or LF line ends; writes CRLF.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

final class Sdp {
  /** Codecs offered: payload type, rtpmap value, fmtp value or null. */
  private static final String[][] AUDIO_CODECS = {
    {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
    {"9", "G722/8000", null},
    {"0", "PCMU/8000", null},
    {"8", "PCMA/8000", null},
    {"126", "telephone-event/8000", "0-15"},
  };
  private static final String[][] VIDEO_CODECS = {
    {"96", "VP8/90000", null},
    {"98", "VP9/90000", null},
    {"102", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"},
  };
  /** rtpmap values of the static payload types a peer may offer without an rtpmap line. */
  private static final String[] STATIC_TYPES = {"0", "PCMU/8000", "8", "PCMA/8000", "9", "G722/8000"};

  final List<String> head = new ArrayList<>();
  final List<Section> sections = new ArrayList<>();

  static Sdp parse(String text) {
    Sdp sdp = new Sdp();
    for (String line : text.split("\r?\n")) {
      if (line.isEmpty()) {
        continue;
      }
      if (line.startsWith("m=")) {
        sdp.sections.add(new Section());
      }
      (sdp.sections.isEmpty() ? sdp.head : sdp.sections.get(sdp.sections.size() - 1).lines).add(line);
    }
    return sdp;
  }

  static String join(List<String> lines) {
    return String.join("\r\n", lines) + "\r\n";
  }

  String text() {
    List<String> lines = new ArrayList<>(head);
    for (Section s : sections) {
      lines.addAll(s.lines);
    }
    return join(lines);
  }

  /** ICE user fragment, from the session or the first m-line. */
  String ufrag() {
    String ufrag = attr(head, "ice-ufrag");
    return ufrag != null || sections.isEmpty() ? ufrag : sections.get(0).attr("ice-ufrag");
  }

  /** ICE password, from the session or the first m-line. */
  String icePwd() {
    String pwd = attr(head, "ice-pwd");
    return pwd != null || sections.isEmpty() ? pwd : sections.get(0).attr("ice-pwd");
  }

  /** Direction of the session level, which m-lines without their own take. */
  RtpTransceiverDirection sessionDirection() {
    RtpTransceiverDirection d = direction(head);
    return d != null ? d : RtpTransceiverDirection.SEND_RECV;
  }

  /** A copy with a host candidate on 127.0.0.1 in every m-line that is not rejected. */
  Sdp withHostCandidate(int port, String candidate) {
    Sdp copy = new Sdp();
    copy.head.addAll(head);
    for (Section s : sections) {
      Section c = new Section();
      for (String line : s.lines) {
        if (s.port() != 0 && line.startsWith("m=")) {
          String[] m = line.split(" ");
          m[1] = String.valueOf(port);
          line = String.join(" ", m);
        } else if (s.port() != 0 && line.startsWith("c=")) {
          line = "c=IN IP4 127.0.0.1";
        }
        c.lines.add(line);
      }
      if (s.port() != 0) {
        c.lines.add("a=" + candidate);
      }
      copy.sections.add(c);
    }
    return copy;
  }

  /** One m-line and the lines after it. */
  static final class Section {
    final List<String> lines = new ArrayList<>();

    private String[] mLine() {
      return lines.get(0).substring(2).split(" ");
    }

    String kind() {
      return mLine()[0];
    }

    int port() {
      try {
        return Integer.parseInt(mLine()[1].split("/")[0]);
      } catch (RuntimeException e) {
        return 0;
      }
    }

    String proto() {
      String[] m = mLine();
      return m.length > 2 ? m[2] : "RTP/AVP";
    }

    List<String> formats() {
      String[] m = mLine();
      return m.length > 3 ? Arrays.asList(m).subList(3, m.length) : new ArrayList<>();
    }

    String attr(String name) {
      return Sdp.attr(lines, name);
    }

    String mid() {
      return attr("mid");
    }

    RtpTransceiverDirection direction(RtpTransceiverDirection sessionDefault) {
      RtpTransceiverDirection d = Sdp.direction(lines);
      return d != null ? d : sessionDefault;
    }

    /** The rtpmap value of a payload type (from its line or the static table), or null. */
    String rtpmap(String pt) {
      for (String line : lines) {
        if (line.startsWith("a=rtpmap:" + pt + " ")) {
          return line.substring(("a=rtpmap:" + pt + " ").length()).trim();
        }
      }
      for (int i = 0; i < STATIC_TYPES.length; i += 2) {
        if (STATIC_TYPES[i].equals(pt)) {
          return STATIC_TYPES[i + 1];
        }
      }
      return null;
    }

    String fmtp(String pt) {
      for (String line : lines) {
        if (line.startsWith("a=fmtp:" + pt + " ")) {
          return line.substring(("a=fmtp:" + pt + " ").length()).trim();
        }
      }
      return null;
    }

    /** The first a=ssrc number, or 0. */
    long ssrc() {
      String ssrc = attr("ssrc");
      try {
        return ssrc == null ? 0 : Long.parseLong(ssrc.split(" ")[0]);
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    /** The stream id of a=msid, or null. */
    String msidStream() {
      String msid = attr("msid");
      return msid == null ? null : msid.split(" ")[0];
    }

    /** Payload type, rtpmap value and fmtp value (or null) of each format with a known rtpmap. */
    List<String[]> codecs() {
      List<String[]> codecs = new ArrayList<>();
      for (String pt : formats()) {
        String map = rtpmap(pt);
        if (map != null) {
          codecs.add(new String[] {pt, map, fmtp(pt)});
        }
      }
      return codecs;
    }
  }

  static List<String[]> codecs(String kind) {
    return Arrays.asList(kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? AUDIO_CODECS : VIDEO_CODECS);
  }

  /** Whether this side supports a codec of that kind named by an rtpmap value. */
  static boolean supported(String kind, String rtpmap) {
    String name = rtpmap.split("/")[0];
    for (String[] codec : codecs(kind)) {
      if (codec[1].split("/")[0].equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  static String attr(List<String> lines, String name) {
    for (String line : lines) {
      if (line.startsWith("a=" + name + ":")) {
        return line.substring(name.length() + 3).trim();
      }
    }
    return null;
  }

  private static RtpTransceiverDirection direction(List<String> lines) {
    for (String line : lines) {
      switch (line.trim()) {
        case "a=sendrecv": return RtpTransceiverDirection.SEND_RECV;
        case "a=sendonly": return RtpTransceiverDirection.SEND_ONLY;
        case "a=recvonly": return RtpTransceiverDirection.RECV_ONLY;
        case "a=inactive": return RtpTransceiverDirection.INACTIVE;
        default: break;
      }
    }
    return null;
  }

  static String attribute(RtpTransceiverDirection d) {
    switch (d) {
      case SEND_RECV: return "sendrecv";
      case SEND_ONLY: return "sendonly";
      case RECV_ONLY: return "recvonly";
      default: return "inactive";
    }
  }

  static boolean sends(RtpTransceiverDirection d) {
    return d == RtpTransceiverDirection.SEND_RECV || d == RtpTransceiverDirection.SEND_ONLY;
  }

  static boolean receives(RtpTransceiverDirection d) {
    return d == RtpTransceiverDirection.SEND_RECV || d == RtpTransceiverDirection.RECV_ONLY;
  }

  static RtpTransceiverDirection of(boolean send, boolean receive) {
    if (send) {
      return receive ? RtpTransceiverDirection.SEND_RECV : RtpTransceiverDirection.SEND_ONLY;
    }
    return receive ? RtpTransceiverDirection.RECV_ONLY : RtpTransceiverDirection.INACTIVE;
  }

  /** The direction the other side of an m-line has: sendonly and recvonly swap. */
  static RtpTransceiverDirection reverse(RtpTransceiverDirection d) {
    return of(receives(d), sends(d));
  }

  /** What both directions allow. */
  static RtpTransceiverDirection narrow(RtpTransceiverDirection a, RtpTransceiverDirection b) {
    return of(sends(a) && sends(b), receives(a) && receives(b));
  }
}

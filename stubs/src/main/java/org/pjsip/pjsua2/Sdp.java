// Stand-in for PJSIP's pjsua2 Java binding: builds and mirrors SDP text (offers, answers, hold).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

final class Sdp {
  private static final String[] DIRECTIONS = {"a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive"};

  private Sdp() {
  }

  /** An offer with an audio m-line and, when asked, a video one, both sendrecv. */
  static String offer(boolean video, String host) {
    StringBuilder b = new StringBuilder(head(host));
    b.append("m=audio 4000 UDP/TLS/RTP/SAVPF 111 0 101\r\na=mid:0\r\n")
        .append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n")
        .append("a=sendrecv\r\n");
    if (video) {
      b.append(videoSection(1));
    }
    return b.toString();
  }

  /** An answer to offer: each m-line kept, its direction mirrored (sendonly and recvonly swap). */
  static String answer(String offer, String host) {
    List<List<String>> parts = split(offer);
    StringBuilder b = new StringBuilder(head(host));
    for (String line : parts.get(0)) {
      if (line.startsWith("a=group:") || line.startsWith("a=msid-semantic")) {
        b.append(line).append("\r\n");
      }
    }
    for (List<String> section : parts.subList(1, parts.size())) {
      b.append(section.get(0)).append("\r\n");
      if (section.get(0).split(" ")[1].equals("0")) {
        continue;
      }
      for (String line : section.subList(1, section.size())) {
        if (!isDirection(line) && !line.startsWith("c=") && !line.startsWith("a=candidate")
            && !line.startsWith("a=ice-") && !line.startsWith("a=fingerprint") && !line.startsWith("a=setup")
            && !line.startsWith("a=end-of-candidates") && !line.startsWith("a=ssrc") && !line.startsWith("a=msid")) {
          b.append(line).append("\r\n");
        }
      }
      b.append(mirror(direction(section))).append("\r\n");
    }
    return b.toString();
  }

  /** sdp with every m-line's direction set to dir (for example "a=sendonly"). */
  static String withDirection(String sdp, String dir) {
    List<List<String>> parts = split(sdp);
    StringBuilder b = new StringBuilder();
    for (String line : parts.get(0)) {
      b.append(line).append("\r\n");
    }
    for (List<String> section : parts.subList(1, parts.size())) {
      for (String line : section) {
        if (!isDirection(line)) {
          b.append(line).append("\r\n");
        }
      }
      b.append(dir).append("\r\n");
    }
    return b.toString();
  }

  /** sdp with a sendrecv video m-line added when it has none. */
  static String withVideo(String sdp) {
    List<List<String>> parts = split(sdp);
    for (List<String> section : parts) {
      if (section.get(0).startsWith("m=video")) {
        return sdp;
      }
    }
    return sdp + videoSection(parts.size() - 1);
  }

  private static String head(String host) {
    return "v=0\r\no=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 " + host + "\r\ns=-\r\n"
        + "c=IN IP4 " + host + "\r\nt=0 0\r\n";
  }

  private static String videoSection(int mid) {
    return "m=video 4002 UDP/TLS/RTP/SAVPF 96\r\na=mid:" + mid + "\r\na=rtpmap:96 VP8/90000\r\na=sendrecv\r\n";
  }

  /** The session part, then one list per m-line section (its m= line first). */
  private static List<List<String>> split(String sdp) {
    List<List<String>> parts = new ArrayList<>();
    parts.add(new ArrayList<>());
    for (String line : sdp.split("\r?\n")) {
      if (line.isEmpty()) {
        continue;
      }
      if (line.startsWith("m=")) {
        parts.add(new ArrayList<>());
      }
      parts.get(parts.size() - 1).add(line);
    }
    return parts;
  }

  private static boolean isDirection(String line) {
    for (String d : DIRECTIONS) {
      if (line.equals(d)) {
        return true;
      }
    }
    return false;
  }

  private static String direction(List<String> section) {
    for (String line : section) {
      if (isDirection(line)) {
        return line;
      }
    }
    return "a=sendrecv";
  }

  private static String mirror(String dir) {
    return dir.equals("a=sendonly") ? "a=recvonly" : dir.equals("a=recvonly") ? "a=sendonly" : dir;
  }
}

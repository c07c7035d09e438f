// Stand-in for PJSIP's pjsua2 Java binding: one SIP message (start line, header lines, body) and its text.
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class SipMsg {
  final String method;
  final String uri;
  final int code;
  final String reason;
  final List<String> headers = new ArrayList<>();
  String body = "";

  private SipMsg(String method, String uri, int code, String reason) {
    this.method = method;
    this.uri = uri;
    this.code = code;
    this.reason = reason;
  }

  static SipMsg request(String method, String uri) {
    return new SipMsg(method, uri, 0, null);
  }

  /** A response to req: Via, From, To (with toTag added when it has none), Call-ID and CSeq copied. */
  static SipMsg response(SipMsg req, int code, String reason, String toTag) {
    SipMsg res = new SipMsg(req.method, null, code, reason == null || reason.isEmpty() ? phrase(code) : reason);
    res.add("Via", req.get("Via"));
    res.add("From", req.get("From"));
    String to = req.get("To");
    res.add("To", to.contains(";tag=") || toTag == null ? to : to + ";tag=" + toTag);
    res.add("Call-ID", req.get("Call-ID"));
    res.add("CSeq", req.get("CSeq"));
    return res;
  }

  boolean isRequest() {
    return code == 0;
  }

  SipMsg add(String name, Object value) {
    headers.add(name + ": " + value);
    return this;
  }

  SipMsg addLines(List<String> lines) {
    if (lines != null) {
      headers.addAll(lines);
    }
    return this;
  }

  SipMsg body(String type, String text) {
    if (text != null && !text.isEmpty()) {
      add("Content-Type", type.trim());
      body = text;
    }
    return this;
  }

  /** The value of the first header with this name (any case), or null. */
  String get(String name) {
    String prefix = name.toLowerCase() + ":";
    for (String line : headers) {
      if (line.toLowerCase().startsWith(prefix)) {
        return line.substring(prefix.length()).trim();
      }
    }
    return null;
  }

  /** The values of every header with this name (any case). */
  List<String> all(String name) {
    String prefix = name.toLowerCase() + ":";
    List<String> values = new ArrayList<>();
    for (String line : headers) {
      if (line.toLowerCase().startsWith(prefix)) {
        values.add(line.substring(prefix.length()).trim());
      }
    }
    return values;
  }

  /** The tag parameter of the From or To header, or null. */
  String tag(String header) {
    String value = get(header);
    int i = value == null ? -1 : value.indexOf(";tag=");
    return i < 0 ? null : value.substring(i + 5).split(";")[0];
  }

  int cseq() {
    return Integer.parseInt(get("CSeq").split(" ")[0]);
  }

  String startLine() {
    return isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + code + " " + reason;
  }

  String text() {
    StringBuilder b = new StringBuilder(startLine()).append("\r\n");
    for (String line : headers) {
      b.append(line).append("\r\n");
    }
    b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
    return b.append(body).toString();
  }

  static String newId() {
    return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
  }

  /** The URI inside a header value: between angle brackets, else up to the first space. */
  static String uriOf(String value) {
    if (value == null) {
      return null;
    }
    int lt = value.indexOf('<');
    if (lt >= 0) {
      return value.substring(lt + 1, value.indexOf('>', lt));
    }
    return value.trim().split(" ")[0];
  }

  /** A From/To/Contact value in angle brackets (name-addr) form. */
  static String nameAddr(String value) {
    return value.contains("<") ? value : "<" + value.trim() + ">";
  }

  /** A header value as this side reports it: without tag, "Display" <uri> or a bare uri. */
  static String display(String value) {
    if (value == null) {
      return "";
    }
    int gt = value.indexOf('>');
    if (gt < 0) {
      return value.split(";tag=")[0].trim();
    }
    String addr = value.substring(0, gt + 1).trim();
    return addr.startsWith("<") ? uriOf(addr) : addr;
  }

  static String user(String uri) {
    String u = uriOf(uri);
    int colon = u.indexOf(':');
    int at = u.indexOf('@');
    return at < 0 ? "" : u.substring(colon + 1, at);
  }

  static String host(String uri) {
    String u = uriOf(uri);
    int at = u.indexOf('@');
    String rest = at >= 0 ? u.substring(at + 1) : u.substring(u.indexOf(':') + 1);
    return rest.split("[:;?>]")[0];
  }

  /** A quoted parameter (name="value") of a header value, or null. */
  static String param(String value, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=\"([^\"]*)\"").matcher(value);
    return m.find() ? m.group(1) : null;
  }

  /** The digest response for a password, as both sides compute it. */
  static String digest(String user, String realm, String password, String nonce, String method, String uri) {
    return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
  }

  private static String md5(String text) {
    try {
      byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder();
      for (byte x : hash) {
        b.append(String.format("%02x", x));
      }
      return b.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static String phrase(int code) {
    switch (code) {
      case 100: return "Trying";
      case 180: return "Ringing";
      case 183: return "Session Progress";
      case 200: return "OK";
      case 202: return "Accepted";
      case 301: return "Moved Permanently";
      case 302: return "Moved Temporarily";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 408: return "Request Timeout";
      case 410: return "Gone";
      case 480: return "Temporarily Unavailable";
      case 481: return "Call/Transaction Does Not Exist";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 488: return "Not Acceptable Here";
      case 491: return "Request Pending";
      case 500: return "Server Internal Error";
      case 503: return "Service Unavailable";
      case 603: return "Decline";
      default: return "Status " + code;
    }
  }
}

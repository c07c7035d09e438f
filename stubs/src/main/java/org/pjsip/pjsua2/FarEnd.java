// Stand-in for PJSIP's pjsua2 Java binding: the far end of all SIP traffic (proxy, registrar and remote
// party). It records what this side sends, answers by defaults or as a run tells it, and lets a run
// make it call, hang up, re-INVITE, send requests and present a TLS certificate. No network is used.
package org.pjsip.pjsua2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The far end. Calls are named by their Call-ID; a null Call-ID means the most recent live call.
 * Actions run on the engine thread after the call returns, in order with everything else.
 */
public final class FarEnd {
  private static final Object LOCK = new Object();
  private static final List<String> records = new ArrayList<>();
  private static final Map<String, Integer> cursors = new HashMap<>();
  private static final Map<String, Deque<Answer>> answers = new HashMap<>();
  private static final Map<String, String> registrarAccounts = new HashMap<>();
  private static String certCn;
  private static List<String> certAltNames;
  private static long certStatus;

  private static final class Answer {
    final int code;
    final String reason;
    final List<String> headers;

    Answer(int code, String reason, List<String> headers) {
      this.code = code;
      this.reason = reason;
      this.headers = headers;
    }
  }

  private FarEnd() {
  }

  // ---- run API: settings and records

  /** Forgets recorded messages, next answers, accounts, the certificate, live calls and TLS connections. */
  public static void reset() {
    Ua.awaitIdle(2000);
    synchronized (LOCK) {
      records.clear();
      cursors.clear();
      answers.clear();
      registrarAccounts.clear();
      certCn = null;
      certAltNames = null;
      certStatus = 0;
    }
    Ua.reset();
    Endpoint.dropConnections();
  }

  /** Makes the registrar accept this user with this password (and, once any is given, only those given). */
  public static void addAccount(String user, String password) {
    synchronized (LOCK) {
      registrarAccounts.put(user, password);
    }
  }

  /** Queues the answer to the next request of this method; a 1xx to an INVITE leaves it ringing. */
  public static void answerNext(String method, int code, String reason, String... headerLines) {
    synchronized (LOCK) {
      answers.computeIfAbsent(method, m -> new ArrayDeque<>())
          .add(new Answer(code, reason, Arrays.asList(headerLines)));
    }
  }

  /** Sets the server certificate presented on TLS connections (default: the proxy host, verified). */
  public static void setCertificate(String subjectCn, long verifyStatus, String... altNames) {
    synchronized (LOCK) {
      certCn = subjectCn;
      certStatus = verifyStatus;
      certAltNames = Arrays.asList(altNames);
    }
  }

  /** Every message this side sent, as text, in order. */
  public static List<String> received() {
    synchronized (LOCK) {
      return new ArrayList<>(records);
    }
  }

  /** The last message this side sent whose start line begins with startLine (e.g. "INVITE", "SIP/2.0 180"). */
  public static String last(String startLine) {
    synchronized (LOCK) {
      for (int i = records.size() - 1; i >= 0; i--) {
        if (records.get(i).startsWith(startLine)) {
          return records.get(i);
        }
      }
      return null;
    }
  }

  /** Waits for the next message beginning with startLine, after those it returned before; null on timeout. */
  public static String await(String startLine, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (LOCK) {
      while (true) {
        for (int i = cursors.getOrDefault(startLine, 0); i < records.size(); i++) {
          if (records.get(i).startsWith(startLine)) {
            cursors.put(startLine, i + 1);
            return records.get(i);
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        try {
          LOCK.wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }
  }

  /** Forgets the recorded messages. */
  public static void clear() {
    synchronized (LOCK) {
      records.clear();
      cursors.clear();
    }
  }

  /** Waits until the engine thread has nothing left to do; false on timeout. */
  public static boolean awaitIdle(long timeoutMs) {
    return Ua.awaitIdle(timeoutMs);
  }

  /** An SDP offer as the far end makes it: audio, and video when asked, sendrecv. */
  public static String offer(boolean video) {
    return Sdp.offer(video, "farend.invalid");
  }

  /** The endpoint configuration this side's engine runs with. */
  public static EpConfig endpointConfig() {
    Endpoint ep = Endpoint.instance();
    return ep == null ? null : ep.config();
  }

  /** The configuration of the account calls and messages go to (the one created last). */
  public static AccountConfig accountConfig() {
    Account acc = Ua.currentAccount();
    return acc == null ? null : acc.cfg;
  }

  // ---- run API: what the far end does

  /** Calls this side from a URI with an SDP offer (null: no offer) and extra header lines; returns the Call-ID. */
  public static String callIn(String from, String sdp, String... headerLines) {
    String callId = SipMsg.newId();
    Ua.post(() -> {
      Account acc = Ua.currentAccount();
      if (acc == null) {
        return;
      }
      SipMsg m = farRequest("INVITE", SipMsg.uriOf(Ua.contact(acc)), SipMsg.nameAddr(from) + ";tag=" + SipMsg.newId(),
          SipMsg.nameAddr(acc.cfg.getIdUri()), callId, 1);
      m.add("Contact", farContact(from));
      m.addLines(Arrays.asList(headerLines));
      m.body("application/sdp", sdp);
      Ua.onRequest(null, m);
    });
    return callId;
  }

  /** Answers this side's INVITE that the far end left ringing (2xx with an SDP answer). */
  public static void answer(String callId, int code, String reason, String... headerLines) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s == null || s.farPending == null) {
        return;
      }
      Consumer<SipMsg> pending = s.farPending;
      SipMsg invite = s.farPendingInvite;
      if (code >= 200) {
        s.farPending = null;
      }
      reply(pending, inviteResponse(s, invite, code, reason, Arrays.asList(headerLines)));
    });
  }

  /** Hangs up: BYE (CANCEL before this side answered, 603 to this side's unanswered INVITE) with extra header lines. */
  public static void hangUp(String callId, String... headerLines) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      List<String> headers = Arrays.asList(headerLines);
      if (s == null || s.ended()) {
        return;
      }
      if (s.farPending != null) {
        Consumer<SipMsg> pending = s.farPending;
        s.farPending = null;
        reply(pending, response(s, s.farPendingInvite, 603, null, headers));
      } else if (s.incoming && s.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
        SipMsg cancel = farRequest("CANCEL", s.invite.uri, s.invite.get("From"), s.invite.get("To"), s.callId,
            s.invite.cseq());
        cancel.addLines(headers);
        Ua.onRequest(s, cancel);
      } else if (s.state >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
        SipMsg bye = inDialog(s, "BYE");
        bye.addLines(headers);
        Ua.onRequest(s, bye);
      }
    });
  }

  /** Sends a re-INVITE with this SDP (null: without an offer). */
  public static void reinvite(String callId, String sdp) {
    Ua.post(() -> reinviteNow(Ua.byCallId(callId), sdp));
  }

  /** Holds (every m-line sendonly) or resumes (sendrecv) with a re-INVITE. */
  public static void hold(String callId, boolean hold) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s != null) {
        reinviteNow(s, Sdp.withDirection(s.remoteSdp, hold ? "a=sendonly" : "a=sendrecv"));
      }
    });
  }

  /** Adds a video m-line to the far end's SDP with a re-INVITE. */
  public static void addVideo(String callId) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s != null) {
        reinviteNow(s, Sdp.withVideo(s.remoteSdp));
      }
    });
  }

  /** Sends a MESSAGE with a text/plain body from this URI to this side's account. */
  public static void sendMessage(String from, String body) {
    Ua.post(() -> {
      Account acc = Ua.currentAccount();
      if (acc == null) {
        return;
      }
      SipMsg m = farRequest("MESSAGE", SipMsg.uriOf(acc.cfg.getIdUri()),
          SipMsg.nameAddr(from) + ";tag=" + SipMsg.newId(), SipMsg.nameAddr(acc.cfg.getIdUri()), SipMsg.newId(), 1);
      m.body("text/plain", body);
      Ua.onRequest(null, m);
    });
  }

  /** Sends a request within a call (INFO or NOTIFY) with header lines (e.g. "Event: talk") and a body. */
  public static void sendRequest(String callId, String method, String contentType, String body, String... headerLines) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s == null || s.ended()) {
        return;
      }
      SipMsg m = inDialog(s, method);
      m.addLines(Arrays.asList(headerLines));
      m.body(contentType, body);
      Ua.onRequest(s, m);
    });
  }

  /** Sends a REFER asking this side to call target. */
  public static void refer(String callId, String target) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s == null || s.ended()) {
        return;
      }
      SipMsg m = inDialog(s, "REFER");
      m.add("Refer-To", SipMsg.nameAddr(target));
      m.add("Referred-By", SipMsg.nameAddr(s.remoteUri));
      Ua.onRequest(s, m);
    });
  }

  /** Reports the progress of a REFER this side sent: a NOTIFY with this status (final when 200 or more). */
  public static void notifyTransfer(String callId, int code) {
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s == null || s.ended()) {
        return;
      }
      SipMsg m = inDialog(s, "NOTIFY");
      m.add("Event", "refer");
      m.add("Subscription-State", code >= 200 ? "terminated;reason=noresource" : "active;expires=60");
      m.body("message/sipfrag;version=2.0", "SIP/2.0 " + code + " " + SipMsg.phrase(code) + "\r\n");
      Ua.onRequest(s, m);
    });
  }

  /** Replaces a call by a new one (INVITE with Replaces; sdp null: the far end's current SDP); returns its Call-ID. */
  public static String replace(String callId, String sdp) {
    String newCallId = SipMsg.newId();
    Ua.post(() -> {
      Session s = Ua.byCallId(callId);
      if (s == null || s.ended()) {
        return;
      }
      SipMsg m = farRequest("INVITE", SipMsg.uriOf(Ua.contact(s.account)),
          SipMsg.nameAddr(s.remoteUri) + ";tag=" + SipMsg.newId(), SipMsg.nameAddr(s.localUri), newCallId, 1);
      m.add("Contact", farContact(s.remoteUri));
      m.add("Replaces", s.callId + ";to-tag=" + s.localTag + ";from-tag=" + s.remoteTag);
      m.body("application/sdp", sdp != null ? sdp : s.remoteSdp);
      Ua.onRequest(null, m);
    });
    return newCallId;
  }

  // ---- engine side

  static TlsInfo tlsInfo(String host, int port) {
    TlsInfo info = new TlsInfo();
    synchronized (LOCK) {
      info.getRemoteCertInfo().setSubjectCn(certCn != null ? certCn : host);
      info.getRemoteCertInfo().getSubjectAltName().addAll(certAltNames != null ? certAltNames : List.of(host));
      info.setVerifyStatus(certStatus);
    }
    if (info.getVerifyStatus() != 0) {
      info.getVerifyMsgs().add("certificate verification failed (status " + info.getVerifyStatus() + ")");
    }
    info.setRemoteAddr(host + ":" + port);
    return info;
  }

  /** A message from this side (engine thread): recorded, then answered; answers go to onResponse. */
  static void receive(Session s, SipMsg m, Consumer<SipMsg> onResponse) {
    synchronized (LOCK) {
      records.add(m.text());
      LOCK.notifyAll();
    }
    if (!m.isRequest()) {
      acknowledge(s, m);
      return;
    }
    switch (m.method) {
      case "ACK":
        break;
      case "REGISTER":
        reply(onResponse, registerResponse(m));
        break;
      case "INVITE":
        onInvite(s, m, onResponse);
        break;
      case "CANCEL":
        reply(onResponse, response(s, m, 200, null, null));
        if (s.farPending != null) {
          Consumer<SipMsg> pending = s.farPending;
          s.farPending = null;
          reply(pending, response(s, s.farPendingInvite, 487, null, null));
        }
        break;
      case "NOTIFY":
        reply(onResponse, response(s, m, 200, null, null));
        // a transferor hangs up once the transfer it asked for succeeded
        String state = m.get("Subscription-State");
        if (state != null && state.startsWith("terminated") && m.body.startsWith("SIP/2.0 2")) {
          hangUp(s.callId);
        }
        break;
      default:
        Answer a = next(m.method);
        int code = a != null ? a.code : m.method.equals("REFER") ? 202 : 200;
        reply(onResponse, response(s, m, code, a == null ? null : a.reason, a == null ? null : a.headers));
    }
  }

  private static void onInvite(Session s, SipMsg m, Consumer<SipMsg> onResponse) {
    Answer a = next("INVITE");
    boolean reinvite = m.tag("To") != null;
    if (a == null && !reinvite) {
      reply(onResponse, inviteResponse(s, m, 180, null, null));
    }
    if (a == null) {
      reply(onResponse, inviteResponse(s, m, 200, null, null));
      return;
    }
    reply(onResponse, inviteResponse(s, m, a.code, a.reason, a.headers));
    if (a.code < 200 && !reinvite) {
      s.farPending = onResponse;
      s.farPendingInvite = m;
    }
  }

  /** The far end's ACK to this side's 2xx to an INVITE; it carries the answer when the 2xx held the offer. */
  private static void acknowledge(Session s, SipMsg r) {
    if (s == null || !r.method.equals("INVITE") || r.code < 200 || r.code >= 300) {
      return;
    }
    SipMsg ack = farRequest("ACK", SipMsg.uriOf(r.get("Contact") != null ? r.get("Contact") : Ua.contact(s.account)),
        SipMsg.nameAddr(s.remoteUri) + ";tag=" + s.remoteTag, r.get("To"), s.callId, r.cseq());
    if (s.farInvite != null && s.farInvite.body.isEmpty() && !r.body.isEmpty()) {
      ack.body("application/sdp", Sdp.answer(r.body, SipMsg.host(s.remoteUri)));
    }
    Ua.post(() -> Ua.onRequest(s, ack));
  }

  private static SipMsg registerResponse(SipMsg m) {
    Answer a = next("REGISTER");
    if (a == null) {
      boolean ok = false;
      synchronized (LOCK) {
        for (String auth : m.all("Authorization")) {
          String user = SipMsg.param(auth, "username");
          String password = user == null ? null : registrarAccounts.get(user);
          ok |= registrarAccounts.isEmpty() || (password != null && SipMsg.digest(user, SipMsg.param(auth, "realm"),
              password, SipMsg.param(auth, "nonce"), "REGISTER", SipMsg.param(auth, "uri"))
              .equals(SipMsg.param(auth, "response")));
        }
      }
      a = ok ? new Answer(200, null, null) : new Answer(401, null, List.of("WWW-Authenticate: Digest realm=\""
          + SipMsg.host(m.uri) + "\", nonce=\"" + SipMsg.newId() + "\", algorithm=MD5"));
    }
    SipMsg r = response(null, m, a.code, a.reason, a.headers);
    if (a.code >= 200 && a.code < 300) {
      r.add("Contact", m.get("Contact") + ";expires=" + m.get("Expires"));
      r.add("Expires", m.get("Expires"));
    }
    return r;
  }

  private static Answer next(String method) {
    synchronized (LOCK) {
      Deque<Answer> queue = answers.get(method);
      return queue == null ? null : queue.poll();
    }
  }

  /** Delivers a far-end response to this side on the engine thread. */
  private static void reply(Consumer<SipMsg> onResponse, SipMsg r) {
    Ua.post(() -> {
      Ua.logReceived(r);
      if (onResponse != null) {
        onResponse.accept(r);
      }
    });
  }

  private static SipMsg response(Session s, SipMsg req, int code, String reason, List<String> headers) {
    if (s != null && s.remoteTag == null) {
      s.remoteTag = SipMsg.newId();
    }
    SipMsg r = SipMsg.response(req, code, reason, s != null ? s.remoteTag : SipMsg.newId());
    r.addLines(headers);
    return r;
  }

  /** A response to an INVITE: with the far end's Contact, and for a 2xx an SDP answering the offer. */
  private static SipMsg inviteResponse(Session s, SipMsg invite, int code, String reason, List<String> headers) {
    SipMsg r = response(s, invite, code, reason, null);
    boolean hasContact = headers != null && headers.stream().anyMatch(h -> h.toLowerCase().startsWith("contact:"));
    if (code > 100 && code < 300 && !hasContact) {
      r.add("Contact", farContact(s.remoteUri));
    }
    r.addLines(headers);
    if (code >= 200 && code < 300) {
      String host = SipMsg.host(s.remoteUri);
      r.body("application/sdp", invite.body.isEmpty() ? Sdp.offer(false, host) : Sdp.answer(invite.body, host));
    }
    return r;
  }

  private static void reinviteNow(Session s, String sdp) {
    if (s == null || s.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
      return;
    }
    SipMsg m = inDialog(s, "INVITE");
    m.body("application/sdp", sdp);
    Ua.onRequest(s, m);
  }

  private static SipMsg farRequest(String method, String uri, String from, String to, String callId, int cseq) {
    SipMsg m = SipMsg.request(method, uri);
    m.add("Via", "SIP/2.0/UDP " + SipMsg.host(SipMsg.uriOf(from)) + ";branch=z9hG4bK" + SipMsg.newId());
    m.add("Max-Forwards", 70);
    m.add("From", from);
    m.add("To", to);
    m.add("Call-ID", callId);
    m.add("CSeq", cseq + " " + method);
    return m;
  }

  private static SipMsg inDialog(Session s, String method) {
    SipMsg m = farRequest(method, SipMsg.uriOf(Ua.contact(s.account)), SipMsg.nameAddr(s.remoteUri) + ";tag="
        + s.remoteTag, SipMsg.nameAddr(s.localUri) + ";tag=" + s.localTag, s.callId, ++s.remoteCseq);
    m.add("Contact", farContact(s.remoteUri));
    return m;
  }

  private static String farContact(String uri) {
    return "<sip:" + SipMsg.user(uri) + "@" + SipMsg.host(uri) + ">";
  }
}

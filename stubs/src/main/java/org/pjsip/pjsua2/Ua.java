// Stand-in for PJSIP's pjsua2 Java binding: the user agent core. It keeps the call table and the
// accounts, builds what this side sends, handles what the far end sends, and calls the project back.
// Everything the far end causes runs on one engine thread, in order; no lock is held during callbacks.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Unlike PJSIP, nothing here goes onto a network: each outgoing message is logged at level 4 in
 * the TX format and handed to FarEnd.receive in the same process. Via and Contact always name
 * localhost, not a bound or published address.
 */
final class Ua {
  static final int MAX_CALLS = 4;
  static final String LOCAL_HOST = "localhost";
  private static final int CALLING = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
  private static final int INCOMING = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
  private static final int EARLY = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
  private static final int CONNECTING = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
  private static final int CONFIRMED = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
  private static final int DISCONNECTED = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;

  private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "pjsua2-stand-in");
    t.setDaemon(true);
    return t;
  });
  private static volatile Thread engineThread;
  private static final Object IDLE = new Object();
  private static int pending;
  private static final Object LOCK = new Object();
  private static final Session[] calls = new Session[MAX_CALLS];
  private static final List<Account> accounts = new ArrayList<>();
  private static int nextId;
  private static long seq;

  private Ua() {
  }

  // ---- engine thread

  static void post(Runnable task) {
    synchronized (IDLE) {
      pending++;
    }
    ENGINE.execute(() -> {
      engineThread = Thread.currentThread();
      try {
        task.run();
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        synchronized (IDLE) {
          pending--;
          IDLE.notifyAll();
        }
      }
    });
  }

  /** Waits until the engine thread has run everything queued; false on timeout. */
  static boolean awaitIdle(long timeoutMs) {
    if (Thread.currentThread() == engineThread) {
      return true;
    }
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (IDLE) {
      while (pending > 0) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return false;
        }
        try {
          IDLE.wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
      return true;
    }
  }

  static void reset() {
    synchronized (LOCK) {
      Arrays.fill(calls, null);
      accounts.clear();
      nextId = 0;
    }
  }

  // ---- call table and accounts

  /** A new call with the next free id, round-robin over 0..MAX_CALLS-1; null when all are in use. */
  static Session alloc(Account acc, boolean incoming) {
    synchronized (LOCK) {
      for (int i = 0; i < MAX_CALLS; i++) {
        int id = (nextId + i) % MAX_CALLS;
        if (calls[id] == null) {
          nextId = (id + 1) % MAX_CALLS;
          calls[id] = new Session(id, acc, incoming, ++seq);
          return calls[id];
        }
      }
      return null;
    }
  }

  private static void free(Session s) {
    synchronized (LOCK) {
      if (calls[s.id] == s) {
        calls[s.id] = null;
      }
    }
  }

  static Session byId(int id) {
    synchronized (LOCK) {
      return id >= 0 && id < MAX_CALLS ? calls[id] : null;
    }
  }

  /** The live call with this Call-ID, or the most recent live call when callId is null. */
  static Session byCallId(String callId) {
    Session found = null;
    for (Session s : live()) {
      if (callId == null ? found == null || s.seq > found.seq : callId.equals(s.callId)) {
        found = s;
      }
    }
    return found;
  }

  static List<Session> live() {
    synchronized (LOCK) {
      List<Session> list = new ArrayList<>();
      for (Session s : calls) {
        if (s != null) {
          list.add(s);
        }
      }
      return list;
    }
  }

  static void addAccount(Account acc) {
    synchronized (LOCK) {
      if (!accounts.contains(acc)) {
        accounts.add(acc);
      }
    }
  }

  static void removeAccount(Account acc) {
    synchronized (LOCK) {
      accounts.remove(acc);
    }
  }

  static List<Account> accounts() {
    synchronized (LOCK) {
      return new ArrayList<>(accounts);
    }
  }

  /** The account incoming requests go to: the one created last. */
  static Account currentAccount() {
    synchronized (LOCK) {
      return accounts.isEmpty() ? null : accounts.get(accounts.size() - 1);
    }
  }

  // ---- sending and receiving

  /** Sends m towards the far end (engine thread); false when no transport can carry it. */
  static boolean send(Account acc, Session s, SipMsg m, Consumer<SipMsg> onResponse) {
    if (acc != null && !Endpoint.transportReady(acc)) {
      return false;
    }
    String text = m.text();
    Endpoint.log(4, "TX " + text.length() + " bytes " + (m.isRequest() ? "Request msg " + m.method
        : "Response msg " + m.code + "/" + m.method) + ":\r\n" + text + "--end msg--");
    FarEnd.receive(s, m, onResponse);
    return true;
  }

  static void logReceived(SipMsg m) {
    String text = m.text();
    Endpoint.log(4, "RX " + text.length() + " bytes " + (m.isRequest() ? "Request msg " + m.method
        : "Response msg " + m.code + "/" + m.method) + ":\r\n" + text + "--end msg--");
  }

  static SipMsg request(Account acc, String method, String uri) {
    SipMsg m = SipMsg.request(method, uri);
    m.add("Via", "SIP/2.0/" + acc.transport().toUpperCase() + " " + LOCAL_HOST + ":"
        + Endpoint.localPort(acc.transport()) + ";rport;branch=z9hG4bK" + SipMsg.newId());
    m.add("Max-Forwards", 70);
    if (acc.proxy() != null) {
      m.add("Route", "<" + acc.proxy() + ";lr>");
    }
    return m;
  }

  private static SipMsg inDialog(Session s, String method, int cseq) {
    SipMsg m = request(s.account, method, s.target);
    m.add("From", SipMsg.nameAddr(s.localUri) + ";tag=" + s.localTag);
    m.add("To", SipMsg.nameAddr(s.remoteUri) + (s.remoteTag == null ? "" : ";tag=" + s.remoteTag));
    m.add("Call-ID", s.callId);
    m.add("CSeq", cseq + " " + method);
    return m;
  }

  private static SipMsg inDialog(Session s, String method) {
    return inDialog(s, method, ++s.localCseq);
  }

  private static void addUserAgent(SipMsg m) {
    String ua = Endpoint.userAgent();
    if (!ua.isEmpty()) {
      m.add("User-Agent", ua);
    }
  }

  static String contact(Account acc) {
    return "<sip:" + SipMsg.user(acc.cfg.getIdUri()) + "@" + LOCAL_HOST + ":" + Endpoint.localPort(acc.transport())
        + ";transport=" + acc.transport() + acc.cfg.getSipConfig().getContactUriParams() + ">";
  }

  static List<String> lines(SipHeaderVector headers) {
    List<String> lines = new ArrayList<>();
    for (SipHeader h : headers) {
      lines.add(h.getHName() + ": " + h.getHValue());
    }
    return lines;
  }

  private static boolean hasHeader(List<String> lines, String name) {
    for (String line : lines == null ? List.<String>of() : lines) {
      if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
        return true;
      }
    }
    return false;
  }

  /** This side's response to a request of the far end. */
  private static void respond(Session s, Account acc, SipMsg req, int code, String reason, List<String> headers,
      String sdp) {
    SipMsg r = SipMsg.response(req, code, reason, s != null ? s.localTag : SipMsg.newId());
    if (acc != null && req.method.equals("INVITE") && code > 100 && code < 300 && !hasHeader(headers, "Contact")) {
      r.add("Contact", contact(acc));
    }
    r.addLines(headers);
    r.body("application/sdp", sdp);
    send(acc, s, r, null);
  }

  // ---- callbacks into the project

  static SipRxData rx(SipMsg m) {
    SipRxData d = new SipRxData();
    d.setWholeMsg(m.text());
    return d;
  }

  private static SipEvent event(SipMsg cause) {
    SipEvent e = new SipEvent();
    if (cause != null) {
      SipEventBody body = new SipEventBody();
      body.getTsxState().getSrc().setRdata(rx(cause));
      e.setBody(body);
    }
    return e;
  }

  private static void deliver(Session s, Consumer<Call> callback) {
    Call owner = s.owner;
    if (owner != null) {
      owner.deliver(s, callback);
    }
  }

  static void deliverAccount(Account acc, Consumer<Account> callback) {
    try {
      callback.accept(acc);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static void callState(Session s, SipMsg cause) {
    OnCallStateParam p = new OnCallStateParam();
    p.setE(event(cause));
    deliver(s, c -> c.onCallState(p));
  }

  /** onCallSdpCreated with a default local SDP; what the project leaves in it becomes the local SDP. */
  private static String sdpCreated(Session s, String localDefault, String remote) {
    OnCallSdpCreatedParam p = new OnCallSdpCreatedParam();
    p.getSdp().setWholeSdp(localDefault);
    p.getRemSdp().setWholeSdp(remote == null ? "" : remote);
    deliver(s, c -> c.onCallSdpCreated(p));
    s.localSdp = p.getSdp().getWholeSdp();
    return s.localSdp;
  }

  private static void answered(Session s, SipMsg m) {
    s.remoteSdp = m.body;
    OnCallAnsweredParam p = new OnCallAnsweredParam();
    SipRxData rdata = rx(m);
    SdpSession sdp = new SdpSession();
    sdp.setWholeSdp(m.body);
    p.setRdata(rdata);
    p.setOffer(sdp);
    p.setStatusCode(m.isRequest() ? 200 : m.code);
    deliver(s, c -> c.onCallAnswered(p));
    p.delete();
    rdata.delete();
    sdp.delete();
  }

  private static void transferStatus(Session s, int code) {
    OnCallTransferStatusParam p = new OnCallTransferStatusParam();
    p.setStatusCode(code);
    deliver(s, c -> c.onCallTransferStatus(p));
  }

  // ---- calls this side makes

  /** Starts an outgoing call: onCallSdpCreated and CALLING on the calling thread, the INVITE on the engine. */
  static void startCall(Session s, String dst, List<String> headers) {
    s.localUri = s.account.cfg.getIdUri();
    s.remoteUri = SipMsg.display(dst);
    s.target = SipMsg.uriOf(dst);
    s.inviteHeaders = headers;
    sdpCreated(s, Sdp.offer(false, LOCAL_HOST), "");
    s.state = CALLING;
    callState(s, null);
    post(() -> sendInvite(s));
  }

  private static void sendInvite(Session s) {
    if (s.ended()) {
      return;
    }
    Account acc = s.account;
    SipMsg m = request(acc, "INVITE", s.target);
    m.add("From", SipMsg.nameAddr(s.localUri) + ";tag=" + s.localTag);
    m.add("To", SipMsg.nameAddr(s.remoteUri));
    m.add("Call-ID", s.callId);
    s.inviteCseq = ++s.localCseq;
    m.add("CSeq", s.inviteCseq + " INVITE");
    m.add("Contact", contact(acc));
    addUserAgent(m);
    AccountCallConfig cc = acc.cfg.getCallConfig();
    if (cc.getTimerUse() != 0) {
      m.add("Supported", "timer");
      m.add("Session-Expires", cc.getTimerSessExpiresSec());
      m.add("Min-SE", 90);
    }
    m.addLines(s.inviteHeaders);
    m.body("application/sdp", s.localSdp);
    s.invite = m;
    if (!send(acc, s, m, r -> onInviteResponse(s, r))) {
      end(s, 503, "Service Unavailable", null);
    }
  }

  private static void onInviteResponse(Session s, SipMsg r) {
    if (s.ended() || r.cseq() != s.inviteCseq) {
      return;
    }
    if (r.tag("To") != null) {
      s.remoteTag = r.tag("To");
    }
    if (r.get("Contact") != null && r.code < 300) {
      s.remoteContact = r.get("Contact");
    }
    if (r.code == 100) {
      return; // a 100 Trying starts no early dialog
    }
    if (r.code < 200) {
      s.state = EARLY;
      s.lastCode = r.code;
      s.lastReason = r.reason;
      callState(s, r);
      if (s.referrer != null) {
        notifyReferrer(s, r.code, r.reason, false);
      }
    } else if (r.code < 300) {
      s.target = SipMsg.uriOf(s.remoteContact.isEmpty() ? s.target : s.remoteContact);
      sendAck(s);
      s.lastCode = r.code;
      s.lastReason = r.reason;
      s.state = CONNECTING;
      callState(s, r);
      s.state = CONFIRMED;
      s.connectedAt = System.currentTimeMillis();
      callState(s, r);
      if (!r.body.isEmpty()) {
        answered(s, r);
      }
      if (s.referrer != null) {
        notifyReferrer(s, r.code, r.reason, true);
      }
    } else if (r.code < 400) {
      sendAck(s);
      String targetUri = SipMsg.uriOf(r.get("Contact"));
      OnCallRedirectedParam p = new OnCallRedirectedParam();
      p.setTargetUri(targetUri == null ? "" : targetUri);
      int[] op = {4};
      deliver(s, c -> op[0] = c.onCallRedirected(p));
      if (targetUri != null && (op[0] == 1 || op[0] == 2)) {
        // follow the target with a new INVITE carrying the same offer
        s.target = targetUri;
        if (op[0] == 2) {
          s.remoteUri = targetUri;
        }
        s.remoteTag = null;
        sendInvite(s);
      } else {
        end(s, r.code, r.reason, r);
      }
    } else {
      sendAck(s);
      end(s, r.code, r.reason, r);
    }
  }

  private static void sendAck(Session s) {
    SipMsg ack = inDialog(s, "ACK", s.inviteCseq);
    send(s.account, s, ack, null);
  }

  // ---- calls the far end makes

  private static void onIncomingInvite(SipMsg m) {
    Account acc = currentAccount();
    String replaces = m.get("Replaces");
    // A Replaces header is matched by its Call-ID alone, and its to-tag and from-tag are not
    // checked; PJSIP also needs both tags to match a dialog.
    Session old = replaces == null ? null : byCallId(replaces.split(";")[0].trim());
    if (acc == null || (replaces != null && old == null)) {
      respond(null, acc, m, acc == null ? 480 : 481, null, null, null);
      return;
    }
    Session s = alloc(acc, true);
    if (s == null) {
      respond(null, acc, m, 486, null, null, null);
      return;
    }
    s.callId = m.get("Call-ID");
    s.remoteTag = m.tag("From");
    s.localUri = SipMsg.display(m.get("To"));
    s.remoteUri = SipMsg.display(m.get("From"));
    s.remoteContact = m.get("Contact") == null ? "" : m.get("Contact");
    s.target = SipMsg.uriOf(s.remoteContact.isEmpty() ? s.remoteUri : s.remoteContact);
    s.remoteSdp = m.body;
    s.invite = m;
    s.farInvite = m;
    s.remoteCseq = m.cseq();
    s.state = INCOMING;
    if (old != null) {
      replace(old, s, m);
      return;
    }
    OnIncomingCallParam p = new OnIncomingCallParam();
    p.setCallId(s.id);
    p.setRdata(rx(m));
    deliverAccount(acc, a -> a.onIncomingCall(p));
  }

  /** answer() of the project: onCallSdpCreated on the calling thread for a 2xx, the response on the engine. */
  static void answer(Session s, int code, List<String> headers) throws Exception {
    if (!s.incoming || s.state >= CONNECTING) {
      throw new Exception("call " + s.id + " is not waiting for an answer");
    }
    if (code < 200) {
      post(() -> {
        if (s.state >= CONNECTING) {
          return;
        }
        respond(s, s.account, s.invite, code, null, headers, null);
        s.lastCode = code;
        s.lastReason = SipMsg.phrase(code);
        if (s.state != EARLY) {
          s.state = EARLY;
          callState(s, null);
        }
      });
    } else if (code < 300) {
      String offer = s.remoteSdp;
      String sdp = sdpCreated(s, offer.isEmpty() ? Sdp.offer(false, LOCAL_HOST) : Sdp.answer(offer, LOCAL_HOST), offer);
      post(() -> {
        if (s.ended()) {
          return;
        }
        respond(s, s.account, s.invite, code, null, headers, sdp);
        s.lastCode = code;
        s.lastReason = SipMsg.phrase(code);
        s.state = CONNECTING;
        callState(s, null);
      });
    } else {
      post(() -> hangup(s, code, headers));
    }
  }

  private static void onAck(Session s, SipMsg m) {
    if (s.state == CONNECTING) {
      s.state = CONFIRMED;
      s.connectedAt = System.currentTimeMillis();
      callState(s, m);
    }
    if (!m.body.isEmpty()) {
      answered(s, m);
    }
  }

  /** Far end replaces old with the call s (INVITE with Replaces): answered at once, old hung up. */
  private static void replace(Session old, Session s, SipMsg m) {
    OnCallReplaceRequestParam p = new OnCallReplaceRequestParam();
    deliver(old, c -> c.onCallReplaceRequest(p));
    if (p.getStatusCode() >= 300) {
      respond(s, s.account, m, p.getStatusCode(), null, null, null);
      free(s);
      return;
    }
    OnCallReplacedParam q = new OnCallReplacedParam();
    q.setNewCallId(s.id);
    deliver(old, c -> c.onCallReplaced(q));
    if (s.owner == null) {
      s.owner = old.owner;
    }
    String answer = m.body.isEmpty() ? Sdp.offer(false, LOCAL_HOST) : Sdp.answer(m.body, LOCAL_HOST);
    String sdp = sdpCreated(s, answer, m.body);
    respond(s, s.account, m, 200, null, null, sdp);
    s.lastCode = 200;
    s.lastReason = "OK";
    s.state = CONNECTING;
    callState(s, null);
    hangup(old, 410, null);
  }

  // ---- ending calls

  /** Local hangup (engine thread): final response, CANCEL or BYE, then DISCONNECTED with code. */
  static void hangup(Session s, int code, List<String> headers) {
    if (s.ended()) {
      return;
    }
    if (code == 0) {
      code = s.incoming && s.state < CONNECTING ? 603 : 200;
    }
    String reason = SipMsg.phrase(code);
    if (s.incoming && s.state < CONNECTING) {
      respond(s, s.account, s.invite, code, reason, headers, null);
    } else if (s.state < CONNECTING) {
      // Here the call reaches DISCONNECTED as soon as the CANCEL is sent, through end below; PJSIP
      // waits for the far end's 487 first.
      SipMsg cancel = request(s.account, "CANCEL", s.target);
      cancel.add("From", s.invite.get("From"));
      cancel.add("To", s.invite.get("To"));
      cancel.add("Call-ID", s.callId);
      cancel.add("CSeq", s.inviteCseq + " CANCEL");
      cancel.addLines(headers);
      send(s.account, s, cancel, null);
    } else {
      SipMsg bye = inDialog(s, "BYE");
      addUserAgent(bye);
      bye.addLines(headers);
      send(s.account, s, bye, null);
    }
    end(s, code, reason, null);
  }

  /** DISCONNECTED with the last status; cause is the received message that ended the call, if any. */
  private static void end(Session s, int code, String reason, SipMsg cause) {
    if (s.ended()) {
      return;
    }
    s.lastCode = code;
    s.lastReason = reason;
    s.endedAt = System.currentTimeMillis();
    s.state = DISCONNECTED;
    if (s.referrer != null && !s.referDone) {
      notifyReferrer(s, code, reason, true);
    }
    callState(s, cause);
    free(s);
  }

  // ---- re-INVITEs

  /** setHold / reinvite of the project: onCallSdpCreated on the calling thread, the re-INVITE on the engine. */
  static void reinvite(Session s, String direction, List<String> headers) throws Exception {
    if (s.state != CONFIRMED) {
      throw new Exception("call " + s.id + " is not confirmed");
    }
    sdpCreated(s, direction == null ? s.localSdp : Sdp.withDirection(s.localSdp, direction), s.remoteSdp);
    post(() -> sendReinvite(s, headers));
  }

  private static void sendReinvite(Session s, List<String> headers) {
    if (s.state != CONFIRMED) {
      return;
    }
    SipMsg m = inDialog(s, "INVITE");
    s.inviteCseq = s.localCseq;
    m.add("Contact", contact(s.account));
    m.addLines(headers);
    m.body("application/sdp", s.localSdp);
    send(s.account, s, m, r -> {
      if (s.ended() || r.code < 200) {
        return;
      }
      sendAck(s);
      if (r.code < 300 && !r.body.isEmpty()) {
        answered(s, r);
      }
    });
  }

  private static void onReinvite(Session s, SipMsg m) {
    if (s.state != CONFIRMED) {
      respond(s, s.account, m, 491, null, null, null);
      return;
    }
    s.farInvite = m;
    String sdp;
    if (!m.body.isEmpty()) {
      s.remoteSdp = m.body;
      OnCallRxOfferParam p = new OnCallRxOfferParam();
      p.getOffer().setWholeSdp(m.body);
      deliver(s, c -> c.onCallRxOffer(p));
      sdp = sdpCreated(s, Sdp.answer(m.body, LOCAL_HOST), m.body);
    } else {
      sdp = sdpCreated(s, s.localSdp, s.remoteSdp);
    }
    respond(s, s.account, m, 200, null, null, sdp);
  }

  /** Re-registers the accounts and re-INVITEs the confirmed calls, reporting each step. */
  static void ipChange(Endpoint ep) {
    Endpoint.dropConnections();
    for (Account acc : accounts()) {
      if (acc.regActive && acc.hasRegistrar()) {
        register(acc, true, true);
        ipChangeProgress(ep, 3);
      }
    }
    for (Session s : live()) {
      if (s.state == CONFIRMED) {
        sdpCreated(s, s.localSdp, s.remoteSdp);
        sendReinvite(s, null);
        ipChangeProgress(ep, 5);
      }
    }
    ipChangeProgress(ep, 6);
  }

  private static void ipChangeProgress(Endpoint ep, int op) {
    OnIpChangeProgressParam p = new OnIpChangeProgressParam();
    p.setOp(op);
    try {
      ep.onIpChangeProgress(p);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  // ---- requests within a call

  static void sendRequest(Session s, String method, String contentType, String body, List<String> headers) {
    if (s.ended()) {
      return;
    }
    SipMsg m = inDialog(s, method);
    m.addLines(headers);
    m.body(contentType.trim().isEmpty() ? "text/plain" : contentType, body);
    send(s.account, s, m, null);
  }

  static void sendRefer(Session s, String referTo, List<String> headers) {
    if (s.ended()) {
      return;
    }
    SipMsg m = inDialog(s, "REFER");
    m.add("Contact", contact(s.account));
    m.add("Refer-To", referTo);
    m.add("Referred-By", SipMsg.nameAddr(s.localUri));
    m.addLines(headers);
    boolean sent = send(s.account, s, m, r -> {
      if (r.code >= 300) {
        transferStatus(s, r.code);
      }
    });
    if (!sent) {
      transferStatus(s, 503);
    }
  }

  /** The Refer-To of an attended transfer: the other call's party, with Replaces naming that call. */
  static String replacesTarget(Session d) {
    String replaces = d.callId + ";to-tag=" + d.remoteTag + ";from-tag=" + d.localTag;
    return "<" + SipMsg.uriOf(d.remoteUri) + "?Replaces=" + replaces.replace("%", "%25").replace(";", "%3B")
        .replace("=", "%3D").replace("@", "%40") + ">";
  }

  /** A request of the far end (engine thread); s is null outside a call. */
  static void onRequest(Session s, SipMsg m) {
    logReceived(m);
    if (s != null && s.ended() && !m.method.equals("ACK")) {
      respond(s, s.account, m, 481, null, null, null);
      return;
    }
    switch (m.method) {
      case "INVITE":
        if (s == null) {
          onIncomingInvite(m);
        } else {
          onReinvite(s, m);
        }
        break;
      case "ACK":
        if (!s.ended()) {
          onAck(s, m);
        }
        break;
      case "BYE":
        respond(s, s.account, m, 200, null, null, null);
        end(s, 200, "Normal call clearing", m);
        break;
      case "CANCEL":
        respond(s, s.account, m, 200, null, null, null);
        if (s.state < CONNECTING) {
          respond(s, s.account, s.invite, 487, null, null, null);
          end(s, 487, "Request Terminated", m);
        }
        break;
      case "REFER":
        onRefer(s, m);
        break;
      case "MESSAGE":
        onMessage(m);
        break;
      default:
        onInfo(s, m);
    }
  }

  private static void onInfo(Session s, SipMsg m) {
    respond(s, s.account, m, 200, null, null, null);
    String event = m.get("Event");
    if (m.method.equals("NOTIFY") && event != null && event.split(";")[0].trim().equalsIgnoreCase("refer")) {
      String[] frag = m.body.trim().split(" ");
      transferStatus(s, frag.length > 1 ? Integer.parseInt(frag[1]) : 0);
    } else {
      OnCallTsxStateParam p = new OnCallTsxStateParam();
      p.setE(event(m));
      deliver(s, c -> c.onCallTsxState(p));
    }
  }

  /** A REFER of the far end: onCallTransferRequest, 202, then a new call to the target. */
  private static void onRefer(Session s, SipMsg m) {
    String dst = SipMsg.uriOf(m.get("Refer-To"));
    OnCallTransferRequestParam p = new OnCallTransferRequestParam();
    p.setDstUri(dst);
    deliver(s, c -> c.onCallTransferRequest(p));
    if (p.getStatusCode() >= 300) {
      respond(s, s.account, m, p.getStatusCode(), null, null, null);
      return;
    }
    respond(s, s.account, m, 202, null, null, null);
    Session n = alloc(s.account, false);
    if (n == null) {
      notify(s, 503, SipMsg.phrase(503), true);
      return;
    }
    n.owner = s.owner;
    n.referrer = s;
    notify(s, 100, "Trying", false);
    startCall(n, dst, null);
  }

  private static void notifyReferrer(Session n, int code, String reason, boolean isFinal) {
    if (isFinal) {
      n.referDone = true;
    }
    notify(n.referrer, code, reason, isFinal);
  }

  /** A NOTIFY with the progress of a transfer this side was asked to make. */
  private static void notify(Session s, int code, String reason, boolean isFinal) {
    if (s.ended()) {
      return;
    }
    SipMsg m = inDialog(s, "NOTIFY");
    m.add("Contact", contact(s.account));
    m.add("Event", "refer");
    m.add("Subscription-State", isFinal ? "terminated;reason=noresource" : "active;expires=600");
    m.body("message/sipfrag;version=2.0", "SIP/2.0 " + code + " " + reason + "\r\n");
    send(s.account, s, m, null);
  }

  // ---- registration and instant messages

  static void register(Account acc, boolean renew, boolean report) {
    AccountConfig cfg = acc.cfg;
    String registrar = cfg.getRegConfig().getRegistrarUri();
    long timeout = cfg.getRegConfig().getTimeoutSec();
    int expires = renew ? (int) (timeout > 0 ? timeout : 300) : 0;
    SipMsg m = request(acc, "REGISTER", registrar);
    m.add("From", SipMsg.nameAddr(cfg.getIdUri()) + ";tag=" + acc.regTag);
    m.add("To", SipMsg.nameAddr(cfg.getIdUri()));
    m.add("Call-ID", acc.regCallId);
    m.add("CSeq", (++acc.regCseq) + " REGISTER");
    m.add("Contact", contact(acc));
    m.add("Expires", expires);
    addUserAgent(m);
    m.addLines(lines(cfg.getRegConfig().getHeaders()));
    AuthCredInfoVector creds = cfg.getSipConfig().getAuthCreds();
    // Credentials go on the first REGISTER with a nonce made up locally. PJSIP sends them only
    // after a 401 or 407 challenge, using the server's nonce.
    if (!creds.isEmpty()) {
      AuthCredInfo cred = creds.get(0);
      // A realm of "*" becomes the registrar's host here; PJSIP takes the realm from the server's
      // challenge.
      String realm = cred.getRealm().equals("*") ? SipMsg.host(registrar) : cred.getRealm();
      String nonce = SipMsg.newId();
      m.add("Authorization", "Digest username=\"" + cred.getUsername() + "\", realm=\"" + realm + "\", nonce=\""
          + nonce + "\", uri=\"" + registrar + "\", response=\""
          + SipMsg.digest(cred.getUsername(), realm, cred.getData(), nonce, "REGISTER", registrar)
          + "\", algorithm=MD5");
    }
    boolean sent = send(acc, null, m, r -> {
      if (r.code >= 200) {
        regState(acc, r.code, r.reason, r.text(), r.code < 300 ? expires : 0, report);
      }
    });
    if (!sent) {
      regState(acc, 503, SipMsg.phrase(503), "", 0, report);
    }
  }

  private static void regState(Account acc, int code, String reason, String raw, int expires, boolean report) {
    acc.regActive = code >= 200 && code < 300 && expires > 0;
    if (!report) {
      return;
    }
    OnRegStateParam p = new OnRegStateParam();
    p.setCode(code);
    p.setReason(reason);
    p.getRdata().setWholeMsg(raw);
    deliverAccount(acc, a -> a.onRegState(p));
  }

  static void sendInstantMessage(Account acc, String uri, SendInstantMessageParam prm) {
    SipMsg m = request(acc, "MESSAGE", SipMsg.uriOf(uri));
    m.add("From", SipMsg.nameAddr(acc.cfg.getIdUri()) + ";tag=" + SipMsg.newId());
    m.add("To", SipMsg.nameAddr(uri));
    m.add("Call-ID", SipMsg.newId());
    m.add("CSeq", "1 MESSAGE");
    addUserAgent(m);
    m.body("text/plain", prm.getContent());
    boolean sent = send(acc, null, m, r -> {
      if (r.code >= 200) {
        messageStatus(acc, prm, r.code);
      }
    });
    if (!sent) {
      messageStatus(acc, prm, 503);
    }
  }

  private static void messageStatus(Account acc, SendInstantMessageParam prm, int code) {
    OnInstantMessageStatusParam p = new OnInstantMessageStatusParam();
    p.setUserData(prm.getUserData());
    p.setCode(code);
    deliverAccount(acc, a -> a.onInstantMessageStatus(p));
  }

  private static void onMessage(SipMsg m) {
    Account acc = currentAccount();
    respond(null, acc, m, acc == null ? 404 : 200, null, null, null);
    if (acc == null) {
      return;
    }
    OnInstantMessageParam p = new OnInstantMessageParam();
    p.setFromUri(SipMsg.display(m.get("From")));
    p.setMsgBody(m.body);
    deliverAccount(acc, a -> a.onInstantMessage(p));
  }
}

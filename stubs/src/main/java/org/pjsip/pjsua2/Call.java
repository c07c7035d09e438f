// Stand-in for PJSIP's pjsua2 Java binding (no native code, no network): one call. Operations send to the
// far end; callbacks that pjsua makes inside an operation (onCallSdpCreated, CALLING) run inside it, the
// rest on the engine thread.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.function.Consumer;

public class Call {
  private final Account account;
  private int id = -1;
  private volatile Session session;
  /** While an event about another call (one a received REFER made) is delivered: that call. */
  private final ThreadLocal<Session> eventSession = new ThreadLocal<>();

  public Call(Account acc) {
    this(acc, -1);
  }

  /** A Call for an existing call id (incoming or replacing call): it gets that call's events. */
  public Call(Account acc, int callId) {
    account = acc;
    if (callId >= 0) {
      id = callId;
      session = Ua.byId(callId);
      if (session != null) {
        session.owner = this;
      }
    }
  }

  private Call(Session s, Void actingOnly) {
    account = s.account;
    id = s.id;
    session = s;
  }

  /** A Call acting on that id: its own Call, or (for a call a REFER made) one that gets no events. */
  public static Call lookup(int callId) {
    Session s = Ua.byId(callId);
    if (s == null) {
      return null;
    }
    Call owner = s.owner;
    return owner != null && owner.session == s ? owner : new Call(s, null);
  }

  public int getId() {
    return id;
  }

  public CallInfo getInfo() throws Exception {
    Session s = eventSession.get() != null ? eventSession.get() : session;
    if (s == null) {
      throw new Exception("no call with id " + id);
    }
    return s.info();
  }

  public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
    if (session != null) {
      throw new Exception("call already made");
    }
    Session s = Ua.alloc(account, false);
    if (s == null) {
      throw new Exception("too many calls");
    }
    id = s.id;
    session = s;
    s.owner = this;
    Ua.startCall(s, dst_uri, Ua.lines(prm.getTxOption().getHeaders()));
  }

  public void answer(CallOpParam prm) throws Exception {
    int code = prm.getStatusCode() == 0 ? 200 : prm.getStatusCode();
    Ua.answer(live(), code, Ua.lines(prm.getTxOption().getHeaders()));
  }

  public void hangup(CallOpParam prm) throws Exception {
    Session s = live();
    int code = prm.getStatusCode();
    List<String> headers = Ua.lines(prm.getTxOption().getHeaders());
    Ua.post(() -> Ua.hangup(s, code, headers));
  }

  public void setHold(CallOpParam prm) throws Exception {
    Ua.reinvite(live(), "a=sendonly", Ua.lines(prm.getTxOption().getHeaders()));
  }

  /** A re-INVITE; with flag 1 (unhold) in prm's CallSetting every m-line goes back to sendrecv. */
  public void reinvite(CallOpParam prm) throws Exception {
    String direction = (prm.getOpt().getFlag() & 1) != 0 ? "a=sendrecv" : null;
    Ua.reinvite(live(), direction, Ua.lines(prm.getTxOption().getHeaders()));
  }

  public void xfer(String dest, CallOpParam prm) throws Exception {
    Session s = live();
    List<String> headers = Ua.lines(prm.getTxOption().getHeaders());
    Ua.post(() -> Ua.sendRefer(s, "<" + SipMsg.uriOf(dest) + ">", headers));
  }

  public void xferReplaces(Call dest_call, CallOpParam prm) throws Exception {
    Session s = live();
    Session other = dest_call.live();
    List<String> headers = Ua.lines(prm.getTxOption().getHeaders());
    Ua.post(() -> Ua.sendRefer(s, Ua.replacesTarget(other), headers));
  }

  public void sendRequest(CallSendRequestParam prm) throws Exception {
    Session s = live();
    SipTxOption tx = prm.getTxOption();
    List<String> headers = Ua.lines(tx.getHeaders());
    Ua.post(() -> Ua.sendRequest(s, prm.getMethod(), tx.getContentType(), tx.getMsgBody(), headers));
  }

  /** Detaches this object: the call gets no more events through it. */
  public void delete() {
    Session s = session;
    if (s != null && s.owner == this) {
      s.owner = null;
    }
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallTsxState(OnCallTsxStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
  }

  public void onCallRxOffer(OnCallRxOfferParam prm) {
  }

  public void onCallTxOffer(OnCallTxOfferParam prm) {
  }

  public void onCallAnswered(OnCallAnsweredParam prm) {
  }

  /** 1 or 2 follows the target (2 also makes it the remote URI); anything else stops the call. */
  public int onCallRedirected(OnCallRedirectedParam prm) {
    return 4;
  }

  public void onCallTransferRequest(OnCallTransferRequestParam prm) {
  }

  public void onCallTransferStatus(OnCallTransferStatusParam prm) {
  }

  public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
  }

  public void onCallReplaced(OnCallReplacedParam prm) {
  }

  private Session live() throws Exception {
    Session s = session;
    if (s == null || s.ended()) {
      throw new Exception("call " + id + " is not active");
    }
    return s;
  }

  /** Runs a callback about call s on this object; getInfo describes s meanwhile. */
  void deliver(Session s, Consumer<Call> callback) {
    Session previous = eventSession.get();
    eventSession.set(s);
    try {
      callback.accept(this);
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      eventSession.set(previous);
    }
  }
}

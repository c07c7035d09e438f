// Stand-in for PJSIP's pjsua2 Java binding: the state of one call (INVITE dialog), shared by this side
// and the far end.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.function.Consumer;

final class Session {
  final int id;
  final Account account;
  final boolean incoming;
  final long seq;
  String callId = SipMsg.newId();
  String localTag = SipMsg.newId();
  volatile String remoteTag;
  String localUri;
  volatile String remoteUri = "";
  volatile String remoteContact = "";
  String target;
  int localCseq;
  int remoteCseq;
  int inviteCseq;
  volatile int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
  volatile int lastCode;
  volatile String lastReason = "";
  volatile long connectedAt;
  volatile long endedAt;
  volatile String localSdp = "";
  volatile String remoteSdp = "";
  List<String> inviteHeaders;
  /** The Call that gets this call's events. */
  volatile Call owner;
  /** The call whose received REFER made this one; it gets NOTIFYs of this call's progress. */
  Session referrer;
  boolean referDone;
  /** The INVITE that started this call. */
  SipMsg invite;
  /** The far end's last INVITE in this call (to see whether its ACK must carry an answer). */
  SipMsg farInvite;
  /** Set while the far end holds this side's INVITE unanswered: where its final answer goes. */
  Consumer<SipMsg> farPending;
  SipMsg farPendingInvite;

  Session(int id, Account account, boolean incoming, long seq) {
    this.id = id;
    this.account = account;
    this.incoming = incoming;
    this.seq = seq;
  }

  boolean ended() {
    return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
  }

  CallInfo info() {
    CallInfo ci = new CallInfo();
    ci.setId(id);
    ci.setState(state);
    ci.setLastStatusCode(lastCode);
    ci.setLastReason(lastReason);
    ci.setRemoteUri(remoteUri);
    ci.setRemoteContact(remoteContact);
    ci.setCallIdString(callId);
    long ms = connectedAt == 0 ? 0 : (endedAt != 0 ? endedAt : System.currentTimeMillis()) - connectedAt;
    TimeVal tv = new TimeVal();
    tv.setSec((int) (ms / 1000));
    ci.setConnectDuration(tv);
    return ci;
  }
}

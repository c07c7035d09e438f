// Stand-in for PJSIP's pjsua2 Java binding (no native code): the event behind a call callback;
// its body is null when no received message caused it.
package org.pjsip.pjsua2;

public class SipEvent {
  private SipEventBody body;

  public SipEventBody getBody() {
    return body;
  }

  public void setBody(SipEventBody value) {
    body = value;
  }
}

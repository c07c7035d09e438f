// Stand-in for PJSIP's pjsua2 Java binding (no native code): a call state change.
package org.pjsip.pjsua2;

public class OnCallStateParam {
  private SipEvent e = new SipEvent();

  public SipEvent getE() {
    return e;
  }

  public void setE(SipEvent value) {
    e = value;
  }
}

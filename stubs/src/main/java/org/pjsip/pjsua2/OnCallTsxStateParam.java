// Stand-in for PJSIP's pjsua2 Java binding (no native code): a transaction within a call.
package org.pjsip.pjsua2;

public class OnCallTsxStateParam {
  private SipEvent e = new SipEvent();

  public SipEvent getE() {
    return e;
  }

  public void setE(SipEvent value) {
    e = value;
  }
}

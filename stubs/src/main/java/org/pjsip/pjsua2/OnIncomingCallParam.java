// Stand-in for PJSIP's pjsua2 Java binding (no native code): an incoming call.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
  private int callId = -1;
  private SipRxData rdata = new SipRxData();

  public int getCallId() {
    return callId;
  }

  public void setCallId(int value) {
    callId = value;
  }

  public SipRxData getRdata() {
    return rdata;
  }

  public void setRdata(SipRxData value) {
    rdata = value;
  }
}

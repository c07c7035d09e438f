// Stand-in for PJSIP's pjsua2 Java binding (no native code): transaction event source.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
  private SipRxData rdata;

  public SipRxData getRdata() {
    return rdata;
  }

  public void setRdata(SipRxData value) {
    rdata = value;
  }
}

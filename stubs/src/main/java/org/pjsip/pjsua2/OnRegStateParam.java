// Stand-in for PJSIP's pjsua2 Java binding (no native code): a registration result.
package org.pjsip.pjsua2;

public class OnRegStateParam {
  private int code = 0;
  private String reason = "";
  private SipRxData rdata = new SipRxData();

  public int getCode() {
    return code;
  }

  public void setCode(int value) {
    code = value;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String value) {
    reason = value;
  }

  public SipRxData getRdata() {
    return rdata;
  }

  public void setRdata(SipRxData value) {
    rdata = value;
  }
}

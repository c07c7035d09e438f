// Stand-in for PJSIP's pjsua2 Java binding (no native code): a request to send within a call.
package org.pjsip.pjsua2;

public class CallSendRequestParam {
  private String method = "";
  private SipTxOption txOption = new SipTxOption();

  public String getMethod() {
    return method;
  }

  public void setMethod(String value) {
    method = value;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }

  public void setTxOption(SipTxOption value) {
    txOption = value;
  }
}

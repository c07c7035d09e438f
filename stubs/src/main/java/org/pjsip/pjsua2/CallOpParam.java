// Stand-in for PJSIP's pjsua2 Java binding (no native code): options of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
  private CallSetting opt = new CallSetting();
  private int statusCode;
  private SipTxOption txOption = new SipTxOption();

  public CallOpParam() {
  }

  public CallOpParam(boolean useDefaultCallSetting) {
  }

  public CallSetting getOpt() {
    return opt;
  }

  public void setOpt(CallSetting value) {
    opt = value;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }

  public void setTxOption(SipTxOption value) {
    txOption = value;
  }
}

// Stand-in for PJSIP's pjsua2 Java binding (no native code): progress of a REFER this side sent.
package org.pjsip.pjsua2;

public class OnCallTransferStatusParam {
  private int statusCode = 0;

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }
}

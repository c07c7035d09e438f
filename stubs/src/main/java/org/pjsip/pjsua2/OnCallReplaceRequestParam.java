// Stand-in for PJSIP's pjsua2 Java binding (no native code): a request to replace a call.
package org.pjsip.pjsua2;

public class OnCallReplaceRequestParam {
  private int statusCode = 200;

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }
}

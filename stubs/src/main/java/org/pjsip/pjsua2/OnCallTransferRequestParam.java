// Stand-in for PJSIP's pjsua2 Java binding (no native code): a REFER received.
package org.pjsip.pjsua2;

public class OnCallTransferRequestParam {
  private String dstUri = "";
  private int statusCode = 202;

  public String getDstUri() {
    return dstUri;
  }

  public void setDstUri(String value) {
    dstUri = value;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }
}

// Stand-in for PJSIP's pjsua2 Java binding (no native code): extra headers and body for an outgoing message.
package org.pjsip.pjsua2;

public class SipTxOption {
  private SipHeaderVector headers = new SipHeaderVector();
  private String contentType = "";
  private String msgBody = "";

  public SipHeaderVector getHeaders() {
    return headers;
  }

  public void setHeaders(SipHeaderVector value) {
    headers = value;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public String getMsgBody() {
    return msgBody;
  }

  public void setMsgBody(String value) {
    msgBody = value;
  }
}
